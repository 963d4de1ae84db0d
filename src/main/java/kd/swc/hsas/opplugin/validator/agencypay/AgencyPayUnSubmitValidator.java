/*
 * Blocks the undo action on agency-pay bills that can no longer be taken back, in two passes. The
 * first pass checks each bill alone. Bills tied to the SKY cashier integration are rejected
 * outright, the rest are judged by their agency-pay status, and only the bills that pass are
 * collected by id. The second pass sends all collected ids to AgencyPayMService.checkUnSubmitCas
 * in one call and maps each failed id back to its entity to attach the cashier message. A bill
 * rejected in the first pass is never sent to the cashier check.
 */
package kd.swc.hsas.opplugin.validator.agencypay;

import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.swc.hsas.business.agencypay.AgencyPayMService;
import kd.swc.hsas.business.agencypay.bean.CancelPayResult;
import kd.swc.hsbp.common.enums.CashIntergrationNewEnum;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * 代发单【撤销】操作校验器
 */
public class AgencyPayUnSubmitValidator extends AbstractValidator {

    private static final Log logger = LogFactory.getLog(AgencyPayUnSubmitValidator.class);

    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        // With no entities there is nothing to check, so no message is added.
        if (dataEntities == null) {
            return;
        }
        // 待校验CAS出纳的数据的ids
        List<String> billIds = new ArrayList<>(dataEntities.length);
        // id与数据的映射，按id定位出纳校验失败的数据
        Map<String, ExtendedDataEntity>  idEntityMap = Maps.newHashMapWithExpectedSize(16);
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject dyObj = dataEntity.getDataEntity();
            // The SKY check runs before the status check, so such a bill gets only this message
            // whatever its status.
            Long cashInterGrationId = dyObj.getLong("cashintergrationsys.id");
            // 校验对接出纳系统为 金蝶AI星空 不允许撤销
            if (cashInterGrationId.equals(CashIntergrationNewEnum.SKY.getId())) {
                String errMsg = ResManager.loadKDString("对接出纳系统为“金蝶AI星空”时，不可操作“撤销”。"
                        + "若需撤销，请联系财务进行“退单”。",
                    "AgencyPayUnSubmitValidator_4", "swc-hsas-opplugin");
                this.addFatalErrorMessage(dataEntity, errMsg);
                continue;
            }
            String agencyPayStatus = dyObj.getString("agencypaystatus");
            String errMsg = this.veriStatus(agencyPayStatus);
            // A null message means the status allows undo. Only those bills go on to the cashier
            // check, keyed by the id as a string so the failed ids the service returns can be
            // matched back.
            if (SWCStringUtils.isEmpty(errMsg)) {
                String id = dyObj.getString("id");
                billIds.add(id);
                idEntityMap.put(id, dataEntity);
            } else {
                this.addFatalErrorMessage(dataEntity, errMsg);
            }
        }
        // When every bill has already failed, the cashier service is not called with an empty
        // list.
        if (billIds.isEmpty()) {
            return;
        }
        // 校验出纳状态
        CancelPayResult casResult = AgencyPayMService.checkUnSubmitCas(billIds);
        if (casResult != null) {
            logger.info("casResult {}", casResult);
            List<String> failBills = casResult.getFailBills();
            // A result without a fail list means no bill failed the cashier check.
            if (failBills == null) {
                return;
            }
            failBills.forEach(failBillId -> {
                ExtendedDataEntity entity = idEntityMap.get(failBillId);
                // Failed ids the service returns that were not sent from this batch are ignored.
                if (entity != null) {
                    this.addFatalErrorMessage(entity, this.getCasFailContent());
                }
            });
        }
    }

    private String getCasFailContent() {
        return ResManager.loadKDString("代发单已进入出纳付款流程，无法撤销。",
                "AgencyPayUnSubmitValidator_3", "swc-hsas-opplugin");
    }

    private String veriStatus(String agencyPayStatus) {
        String msg;
        // B is the only listed status that allows undo, and A, J and K each map to their own
        // message. Any status not listed also returns null, so it too lets the bill through to the
        // cashier check.
        if (SWCStringUtils.equals(agencyPayStatus, "B")) {
            msg = null;
        } else if (SWCStringUtils.equals(agencyPayStatus, "A")) {
            // 未提交财务付款，无法操作撤销。
            msg = ResManager.loadKDString("代发单还未提交财务，无法操作撤销。", "AgencyPayUnSubmitValidator_0",
                    "swc-hsas-opplugin");
        } else if (SWCStringUtils.equals(agencyPayStatus, "J")) {
            // 提交财务付款中，无法操作撤销。
            msg = ResManager.loadKDString("代发单已提交财务付款中，无法操作撤销。", "AgencyPayUnSubmitValidator_1",
                    "swc-hsas-opplugin");
        } else if (SWCStringUtils.equals(agencyPayStatus, "K")) {
            // 撤销失败：代发单已提交，财务付款已完成。
            msg = ResManager.loadKDString("撤销失败：代发单已提交，财务付款已完成。",
                    "AgencyPayUnSubmitValidator_2", "swc-hsas-opplugin");
        } else {
            msg = null;
        }
        return msg;
    }

}
