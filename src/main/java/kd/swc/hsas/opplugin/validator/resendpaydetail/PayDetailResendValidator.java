/*
 * Decides which calculation persons in a resend batch may have their pay details resent, and keeps
 * the results across repeated validator calls for one page in an app cache keyed by pageId.
 * validate takes the person ids of the current entities and drops those this page already handled.
 * It locks the rest by person and asks getResendPayDetail which of them qualify. Persons that fail
 * locking or qualification are left out. The survivors are grouped by calculation task and merged
 * into "calTaskPersonIdMap", and the sticky "isError" flag records whether anyone was excluded. No
 * error messages are ever added to the entities themselves.
 */
package kd.swc.hsas.opplugin.validator.resendpaydetail;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.swc.hsas.business.agencypay.PayDetailLockHelper;
import kd.swc.hsas.common.enums.AgencyPayStateEnum;
import kd.swc.hsas.common.enums.BankOfferEnum;
import kd.swc.hsas.common.enums.PayDetailPayEnum;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.enums.OnHoldStatusEnum;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * 发放明细重发校验器
 */
public class PayDetailResendValidator extends AbstractValidator {
    @Override
    public void validate() {
        OperateOption option = getOption();
        ExtendedDataEntity[] entities = getDataEntities();
        // A Set collapses duplicate person ids, so each person is locked and queried once.
        Set<Long> calPersons = new HashSet<>(16);
        for (ExtendedDataEntity entity : entities) {
            long calPersonId = entity.getDataEntity().getLong("calpersonid");
            calPersons.add(calPersonId);
        }
        Map<String, String> varMap = option.getVariables();
        String pageId = varMap.get("pageId");
        // The cache lives per page, so separate validator calls from the same page share
        // "totalCalPersonSet", "isError" and "calTaskPersonIdMap".
        ISWCAppCache appCache = SWCAppCache.get(pageId);
        // 该页面已处理过的人员
        String totalSetString = (String) appCache.get("totalCalPersonSet", String.class);
        Set<Long> totalSet = SWCStringUtils.isEmpty(totalSetString) ? new HashSet<>(16)
                : JSON.parseObject(totalSetString, new TypeReference<Set<Long>>() {
                });

        // 筛选出尚未处理过的人员id
        Set<Long> differenceCalPersonId = calPersons.stream().filter(id -> !totalSet.contains(id)).collect(Collectors.toSet());

        // If every person was handled by an earlier call on this page, nothing is locked and the
        // cache is left as it was.
        if (differenceCalPersonId.isEmpty()) {
            return;
        }
        //按人员加锁
        PayDetailLockHelper.cacheBatchId(option, differenceCalPersonId);
        Map<Long, String> lockFailPersonIdMap = PayDetailLockHelper.lockDataByPerson(
                PayDetailLockHelper.getLockUuid(option), PayDetailLockHelper.getOperate(option),
                Lists.newArrayList(differenceCalPersonId));

        // Persons are marked handled before qualification, so ones that failed to lock or did not
        // qualify are not tried again on later calls for this page.
        totalSet.addAll(differenceCalPersonId);
        appCache.put("totalCalPersonSet", JSON.toJSONString(totalSet));

        Boolean isError = (Boolean) appCache.get("isError", Boolean.class);
        // A missing flag counts as false. Later results are OR-ed in, so once it becomes true it
        // stays true for the page.
        boolean isHaveError = isError == null ? false : isError;

        if (!CollectionUtils.isEmpty(lockFailPersonIdMap.keySet())) {
            differenceCalPersonId.removeAll(lockFailPersonIdMap.keySet());
            isHaveError = true;
        }

        Map<Long, Set<Long>> calTaskMap = new HashMap<>(16);
        //批量查询发放明细
        isHaveError = getResendPayDetail(differenceCalPersonId, calTaskMap) || isHaveError;

        appCache.put("isError", isHaveError);
        String calTaskPersonIdMap = (String) appCache.get("calTaskPersonIdMap", String.class);
        Map<Long, List<Long>> calTaskIdMap = SWCStringUtils.isEmpty(calTaskPersonIdMap) ? new HashMap<>(16) : JSON.parseObject(calTaskPersonIdMap, Map.class);
        calTaskMap.forEach((k, value) -> {
            List<Long> idList = calTaskIdMap.getOrDefault(k, new ArrayList<>());
            idList.addAll(value);
            calTaskIdMap.put(k, idList);
        });
        appCache.put("calTaskPersonIdMap", JSON.toJSONString(calTaskIdMap));
    }

    /**
     * Removes non-qualifying persons from calPersons in place and fills calTaskMap with caltask id
     * to qualifying person ids. It returns true when any person was dropped or nothing could be
     * checked.
     */
    private boolean getResendPayDetail(Set<Long> calPersons, Map<Long, Set<Long>> calTaskMap) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_paydetail");
        // An empty input, for example when every lock failed, counts as an error.
        if (calPersons.isEmpty()) {
            return true;
        }
        QFilter calTableFilter = new QFilter("calpersonid", "in", calPersons);
        QFilter abandonedFilter = new QFilter("abandonedstatus", "in", Boolean.FALSE);
        DynamicObject[] query = helper.query("caltask.id,calpersonid,paystate,bankofferstatus,onholdstatus,agencypaystate,abandonedstatus,acctmodifybill,approvebill.id,approvebill.billstatus", new QFilter[]{calTableFilter, abandonedFilter});
        // With no non-abandoned pay details at all, every person is dropped and the result is an
        // error.
        if (query.length == 0) {
            calPersons.clear();
            return true;
        }
        boolean isHaveError = false;
        for (DynamicObject dynamicObject : query) {
            long calPersonId = dynamicObject.getLong("calpersonid");
            String approveStatus = dynamicObject.getString("approvebill.billstatus");
            String payState = dynamicObject.getString("paystate");
            String bankOfferStatus = dynamicObject.getString("bankofferstatus");
            String onHoldStatus = dynamicObject.getString("onholdstatus");
            String agencyPayState = dynamicObject.getString("agencypaystate");
            Boolean abandonedStatus = dynamicObject.getBoolean("abandonedstatus");
            String modifyBillStatus = dynamicObject.getString("acctmodifybill.billstatus");
            // Because && binds tighter than ||, the approval-status check applies only to SAVE,
            // not to OBLIGATION. PAYFAIL skips the agency-pay and bank-offer checks, but every
            // state must still be not abandoned, with hold status empty or released and
            // modify-bill status empty or "E".
            boolean isResend = (((PayDetailPayEnum.OBLIGATION.getCode().equals(payState)
                    || PayDetailPayEnum.SAVE.getCode().equals(payState)
                    && (SWCStringUtils.isEmpty(approveStatus) || "E".equals(approveStatus)
                    || "C".equals(approveStatus) || "F".equals(approveStatus)))
                    && AgencyPayStateEnum.NOT_GENERATE.getCode().equals(agencyPayState)
                    && BankOfferEnum.getBankOfferArray().contains(bankOfferStatus))
                    || PayDetailPayEnum.PAYFAIL.getCode().equals(payState))
                    && !abandonedStatus
                    && (SWCStringUtils.isEmpty(onHoldStatus) || String.valueOf(
                    OnHoldStatusEnum.STATUS_RELEASE.getCode()).equals(onHoldStatus))
                    && (SWCStringUtils.isEmpty(modifyBillStatus) || "E".equals(modifyBillStatus));
            // A person is dropped if any one of their rows fails. A later qualifying row does not
            // bring them back, because the set is only ever removed from.
            if (!isResend) {
                calPersons.remove(calPersonId);
                isHaveError = true;
            }

            // This stops early once nobody is left, because the second pass would then group
            // nothing.
            if (calPersons.isEmpty()) {
                break;
            }
        }
        // Grouping runs in a separate pass so a person dropped by a later row is not already in
        // calTaskMap through an earlier qualifying row. A person with rows in two tasks is listed
        // under both.
        for (DynamicObject dynamicObject : query) {
            long calPersonId = dynamicObject.getLong("calpersonid");
            if (calPersons.contains(calPersonId)) {
                long calTaskId = dynamicObject.getLong("caltask.id");

                Set<Long> list = calTaskMap.getOrDefault(calTaskId, new HashSet<>(16));
                list.add(calPersonId);
                calTaskMap.put(calTaskId, list);
            }
        }
        return isHaveError;
    }
}
