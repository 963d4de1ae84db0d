/*
 * Releases selected on-hold bills early. As in the abandon operation, the bill ids come from the
 * shared cache region under onHoldReleaseIdSet_ plus the page id. The release date comes from the
 * actualReleaseDate option. Inside the transaction the bills are queried by those ids and given
 * the release status and date. After the transaction, the data entities whose ids are in the same
 * set are sent as an onholdbillrelease message.
 */
package kd.swc.hsas.opplugin.web.onhold;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.swc.hsas.business.onhold.helper.OnHoldBillHelper;
import kd.swc.hsas.business.onhold.helper.OnHoldMsgHelper;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.enums.OnHoldStatusEnum;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.opplugin.web.SWCDataBaseOp;

import org.apache.commons.lang.exception.ExceptionUtils;

/**
 * 工资保留单-提前释放操作
 *
 */
public final class OnHoldBillReleaseOp extends SWCDataBaseOp {

    private static final Log logger = LogFactory.getLog(OnHoldBillReleaseOp.class);
    /**
     * Same region name as in OnHoldBillAbandonOp, so both operations read ids from one cache
     * region.
     */
    private static final String HSAS_ONHOLD_CACHE_KEY = "hsas_onhold_cache_key";

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        e.getFieldKeys().add("org.id");
        e.getFieldKeys().add("msgstatus");
        e.getFieldKeys().add("employee.name");
        e.getFieldKeys().add("employee.empnumber");
        e.getFieldKeys().add("startdate");
        e.getFieldKeys().add("enddate");
        e.getFieldKeys().add("salaryfile.id");
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        // 修改工资保留单的状态
        // 选中的 单据会以Set集合的方式放入应用缓存中
        String pageId = this.getOption().getVariableValue("pageId");
        ISWCAppCache appCache = SWCAppCache.get(HSAS_ONHOLD_CACHE_KEY);
        Set<Long> onHoldReleaseIdSet = appCache.get("onHoldReleaseIdSet_" + pageId, HashSet.class);
        if (onHoldReleaseIdSet == null || onHoldReleaseIdSet.size() == 0) {
            return;
        }

        String actualReleaseDateStr = this.getOption().getVariableValue("actualReleaseDate");
        // A missing date, like a missing id set, makes the release a silent no-op rather than an
        // error.
        if (SWCStringUtils.isEmpty(actualReleaseDateStr)) {
            return;
        }
        Date actualReleaseDate = null;
        try {
            actualReleaseDate = SWCDateTimeUtils.parseDate(actualReleaseDateStr);
        } catch (ParseException ex) {
            logger.error("onHoldBillReleaseOp parseDate fail!");
            // An unparsable date aborts the operation, with the full stack trace as the business
            // error message.
            throw new KDBizException(ExceptionUtils.getFullStackTrace(ex));
        }
        if (actualReleaseDate == null) {
            return;
        }
        DynamicObject[] dynamicObjects = OnHoldBillHelper.queryOnHoldByDataByIdSet(onHoldReleaseIdSet);
        // The status and date are applied to the queried bills, not to the operation's data
        // entities.
        OnHoldBillHelper.updateOnHoldReleaseStatus(dynamicObjects, OnHoldStatusEnum.STATUS_RELEASE.getCode(), actualReleaseDate);
    }

    /**
     * 操作事务提交之后，发送“工资保留单释放”事件消息。
     *
     * @param e
     */
    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        String pageId = this.getOption().getVariableValue("pageId");
        ISWCAppCache appCache = SWCAppCache.get(HSAS_ONHOLD_CACHE_KEY);
        // The set is read again here and left in the cache; nothing in this class removes it.
        Set<Long> onHoldReleaseIdSet = appCache.get("onHoldReleaseIdSet_" + pageId, HashSet.class);
        if (onHoldReleaseIdSet == null || onHoldReleaseIdSet.size() == 0) {
            return;
        }
        DynamicObject[] allOnHolds = e.getDataEntities();
        List<DynamicObject> needReleaseList = new ArrayList(allOnHolds.length);
        // Only entities that are both in this operation and in the cached set get a message:
        // entities 1, 2 and 3 with cached set {2, 3, 9} send 2 and 3.
        for (DynamicObject onHoldObj : allOnHolds) {
            Long onHoldId = onHoldObj.getLong("id");
            if (onHoldReleaseIdSet.contains(onHoldId)) {
                needReleaseList.add(onHoldObj);
            }
        }
        if (needReleaseList.size() == 0) {
            return;
        }
        DynamicObject[] sendOnHoldObjs = new DynamicObject[needReleaseList.size()];
        for (int i = 0; i < needReleaseList.size(); i++) {
            sendOnHoldObjs[i] = needReleaseList.get(i);
        }
        try {
            OnHoldMsgHelper.dispatchSendMsgTask("onholdbillrelease", sendOnHoldObjs);
        } catch (Exception ex) {
            logger.error("发送消息出错：{}", ex.getMessage());
            // A dispatch failure is logged and rethrown as a business error, after the release
            // itself has already been committed.
            throw new KDBizException(ExceptionUtils.getFullStackTrace(ex));
        }
    }
}
