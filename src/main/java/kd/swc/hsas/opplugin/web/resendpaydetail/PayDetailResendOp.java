/*
 * Regenerates pay details and, once the operation returns, releases the locks of calculation
 * persons that did not succeed. onReturnOperation reads the page id from the operate option and
 * fetches that page's cached calTaskPersonIdMap JSON. Every person id listed there counts as a
 * success. The remaining ids of the batch recorded in the option are unlocked using the option's
 * lock uuid and operate value.
 */
package kd.swc.hsas.opplugin.web.resendpaydetail;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.ReturnOperationArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.swc.hsas.business.agencypay.PayDetailLockHelper;
import kd.swc.hsas.opplugin.validator.resendpaydetail.PayDetailResendValidator;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.opplugin.web.SWCDataBaseOp;

/**
 * 重新生成代发明细操作
 */
public final class PayDetailResendOp extends SWCDataBaseOp {
    private Log log = LogFactory.getLog(PayDetailResendOp.class);

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("paystate");
        fieldKeys.add("bankofferstatus");
        fieldKeys.add("abandonedstatus");
        fieldKeys.add("caltableid");
        fieldKeys.add("calpersonid");
        fieldKeys.add("calstatus");
        fieldKeys.add("approvebill");
        fieldKeys.add("acctmodifybill");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new PayDetailResendValidator());
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
    }



    @SuppressWarnings("unchecked")
    @Override
    public void onReturnOperation(ReturnOperationArgs e) {
        OperateOption option = getOption();
        //从缓存中取出重算成功的核算人员id
        String pageId = option.getVariableValue("pageId");
        ISWCAppCache appCache = SWCAppCache.get(pageId);
        String calTaskPersonIdMapStr = appCache.get("calTaskPersonIdMap", String.class);
        // The set starts empty, so a missing or empty cache entry leaves the whole batch to be
        // unlocked.
        Set<Long> successCalPersonIds = Sets.newHashSetWithExpectedSize(0);
        if (!SWCStringUtils.isEmpty(calTaskPersonIdMapStr)) {
            Map<Long, List<Long>> calTaskIdMap = JSON.parseObject(calTaskPersonIdMapStr, Map.class);
            // Task ids are ignored and only the person lists are merged; for example {10:[1,2],
            // 11:[4]} yields successes {1,2,4}.
            calTaskIdMap.values().forEach(obj -> successCalPersonIds.addAll(obj));
        }
        Set<Long> batchCalPersonIds = PayDetailLockHelper.getBatchId(option);
        // With batch {1,2,3,4} and successes {1,2,4}, only person 3 is left to unlock.
        batchCalPersonIds.removeAll(successCalPersonIds);
        //unlock交易失败的数据
        PayDetailLockHelper.unlockDataByPerson(PayDetailLockHelper.getLockUuid(option),
                PayDetailLockHelper.getOperate(option),
                Lists.newArrayList(batchCalPersonIds));
    }
}
