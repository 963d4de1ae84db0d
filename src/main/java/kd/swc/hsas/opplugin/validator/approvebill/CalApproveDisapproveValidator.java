/*
 * Checks approval bills before a disapprove operation and attaches any error to the bill it
 * concerns. validate collects the bill ids and every calculation person id from the incoming
 * entities. It then locks those persons and looks up which of them have exported bank offers.
 * disapproveValidate reloads the bills and checks each bill's status, then each person's lock
 * result and pay, salary and hold states. approveBillMap is filled in validate and used by
 * disapproveValidate to find the entity for each error, so validate must fill it first.
 */
package kd.swc.hsas.opplugin.validator.approvebill;

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.StringUtils;
import kd.swc.hsas.business.agencypay.PayDetailLockHelper;
import kd.swc.hsas.business.approve.ApproveBillService;
import kd.swc.hsas.business.cal.service.HSASCalListService;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.enums.OnHoldStatusEnum;

/**
 * @description: 算档反审批校验器
 */
public class CalApproveDisapproveValidator extends AbstractValidator {

    public final Log logger = LogFactory.getLog(CalApproveDisapproveValidator.class);
    /**
     * Maps bill id to the incoming entity. The bills checked later are reloaded records, so errors
     * are sent back to the right entity through this id lookup.
     */
    private Map<Long, ExtendedDataEntity> approveBillMap = new HashMap<>(16);

    @Override
    public void validate() {
        ExtendedDataEntity[] entities = this.getDataEntities();
        List<Long> pkIdList = new ArrayList<>(10);
        List<Long> calPersonIds = new ArrayList<>(10);
        for (ExtendedDataEntity entry : entities) {
            DynamicObject dataEntity = entry.getDataEntity();
            pkIdList.add(dataEntity.getLong("id"));
            approveBillMap.put(dataEntity.getLong("id"), entry);

            DynamicObjectCollection calEntryList = dataEntity.getDynamicObjectCollection("calentryentity");
            for(DynamicObject calEntry : calEntryList){
                calPersonIds.add(calEntry.getLong("calpersonid"));
            }
        }

        // Duplicates are dropped, so a person listed on several bills is cached, locked and
        // queried only once.
        List calPersonIdList = calPersonIds.stream().distinct().collect(Collectors.toList());
        logger.info("bankOfferExportedIds calPersonIds: {}", calPersonIdList);
        String operateKey = this.getOperateKey();
        // Caches the operate key with the person set before the lock call below uses the same key
        // and persons.
        PayDetailLockHelper.cacheOperateAndBatchId(getOption(), operateKey, Sets.newHashSet(calPersonIdList));
        // Maps person id to a lock message. Later, a non-empty message for a person is treated as
        // a failed lock and rejects that person's bill.
        Map<Long, String> lockFailMap = PayDetailLockHelper.lockDataByPerson(operateKey, calPersonIdList);

        HSASCalListService calService = new HSASCalListService();
        // Only the third person check below reads this set.
        Set<Long> bankOfferExportedIds =  calService.getBankOfferExportedIds(calPersonIdList);
        logger.info("bankOfferExportedIds is: {}", bankOfferExportedIds);
        disapproveValidate(pkIdList, bankOfferExportedIds, lockFailMap);
    }

    /**
     * 反审批校验
     * @param pkIdList
     * @param bankOfferExportedIds
     */
    private void disapproveValidate(List<Long> pkIdList, Set<Long> bankOfferExportedIds, Map<Long, String> lockFailMap){
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_approvebill");
        // Bills are reloaded by id, so the status and entries checked below come from the service,
        // not from the in-memory entities.
        DynamicObject[] approveBillList = ApproveBillService.getApproveBillList(pkIdList, helper);

        for(DynamicObject approveBillDy : approveBillList){
            String billStatus = approveBillDy.getString("billstatus");
            Long approveBillId = approveBillDy.getLong("id");
            DynamicObjectCollection approveBillEntry = approveBillDy.getDynamicObjectCollection("calentryentity");
            List<Long> calPersonIds = new ArrayList<>(10);
            approveBillEntry.forEach((approveBillEnt) ->{
                calPersonIds.add(approveBillEnt.getLong("calpersonid"));
            });

            // 校验条件1：单据状态
            DynamicObject[] calPersonArr = ApproveBillService.getCalPersonList(calPersonIds);
            // Only bills with status "C" go on to the person checks. Any other status gets the
            // single error saying only approved bills can be disapproved.
            if ("C".equals(billStatus)){

                // Each failing check adds one error and breaks. A bill therefore reports at most
                // one person-level error, from the first failing person in calPersonArr order.
                for(DynamicObject calPersonDy : calPersonArr){
                    String payState = calPersonDy.getString("paystatus");
                    String salaryStatus = calPersonDy.getString("salarystatus");
                    Long calPersonId = calPersonDy.getLong("id");
                    String holdStatus = calPersonDy.getString("onholdstatus");
                    logger.info("disapproveValidate payState is: {}, salaryStatus is: {}, calPersonId is: {}, holdStatus is: {}",
                            payState, salaryStatus, calPersonId, holdStatus);
                    // 校验是否有锁住人
                    String lockMsg = lockFailMap.get(calPersonId);
                    // A lock failure is reported with the person's salary file number and is
                    // checked before any pay-state rule for that person.
                    if(!StringUtils.isEmpty(lockMsg)){
                        addErrorMessage(approveBillMap.get(approveBillId), PayDetailLockHelper.getFileNumberMsg(calPersonDy.getString("salaryfilev.number"), lockMsg));
                        break;
                    }
                    // 校验条件2：发放状态
                    if("0".equals(payState) && !"4".equals(salaryStatus) && !"8".equals(salaryStatus) && !"3".equals(salaryStatus)){
                        continue;
                    } else if("2".equals(payState) || "3".equals(payState)
                        || "4".equals(payState) && !String.valueOf(OnHoldStatusEnum.STATUS_RELEASE.getCode()).equals(holdStatus)
                        || "4".equals(salaryStatus) || "8".equals(salaryStatus) || "3".equals(salaryStatus)){
                        String errorMsg = ResManager.loadKDString("反审批失败：存在发放状态和工资条状态不满足条件的薪资数据。"
                            + "（发放状态为“付款准备”或“付款中”或“已付款”；工资条状态为“回收中”或“发布中”或“已发布”）。",
                            "CalApproveDisapproveValidator_0","swc-hsas-opplugin");
                        addErrorMessage(approveBillMap.get(approveBillId), errorMsg);
                        break;
                    } else if (("2".equals(payState) || "3".equals(payState)
                        || "4".equals(payState) || "4".equals(salaryStatus) || "8".equals(salaryStatus) || "3".equals(salaryStatus))
                        && String.valueOf(OnHoldStatusEnum.STATUS_RELEASE.getCode()).equals(holdStatus)
                        && bankOfferExportedIds.contains(calPersonId)) {
                        String errorMsg = ResManager.loadKDString("反审批失败：审批单中存在银行报盘状态为“导出中”、“已导出”的发放明细。",
                            "CalApproveDisapproveValidator_3","swc-hsas-opplugin");
                        addErrorMessage(approveBillMap.get(approveBillId), errorMsg);
                        break;
                    }
                }
            } else {
                String errorMsg = ResManager.loadKDString("反审批失败：只能对审批状态为“审批通过”的审批单操作反审批。",
                    "CalApproveDisapproveValidator_1","swc-hsas-opplugin");
                addErrorMessage(approveBillMap.get(approveBillId), errorMsg);
            }
        }
    }
}
