/*
 * Checks calculation records before their approval is taken back: only an approved record may be,
 * and not once its pay has gone into payment (paying or paid).
 */
package kd.swc.hsas.opplugin.validator.cal;

import java.util.Locale;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.swc.hsbp.common.enums.CalStateEnum;
import kd.swc.hsbp.common.enums.PayStateEnum;
import kd.swc.hsbp.opplugin.validator.SWCDataBaseValidator;

/**
 * 核算反审批校验器
 */
public class CalTableDisApproveValidator extends SWCDataBaseValidator {

    /**
     * Each record gets at most one message, and the status check comes first. A record not in
     * approval state is refused whatever its pay status, so the pay check only applies to approved
     * records.
     */
    @Override
    public void validate() {
        super.validate();
        for (ExtendedDataEntity dataEntity : getDataEntities()) {
            DynamicObject calPerson = dataEntity.getDataEntity();
            String fileNumber = calPerson.getString("salaryfilev.number");
            // Read once because it is compared against two codes.
            String payState = calPerson.getString("paystatus");
            if (!CalStateEnum.APPROVAL.getCode().equals(calPerson.getString("calstatus"))) {
                addErrorMessage(dataEntity, String.format(Locale.ROOT, ResManager.loadKDString("编号为%s的档案：核算记录未审批，无法反审批。",
                    "CalTableDisApproveValidator_1", "swc-hsas-opplugin"), fileNumber));
            } else if (PayStateEnum.PAYING.getCode().equals(payState) || PayStateEnum.PAID.getCode().equals(payState)) {
                // Paying or paid both block; any other pay status, including null, lets the record
                // through.
                addErrorMessage(dataEntity, String.format(Locale.ROOT, ResManager.loadKDString("编号为%s的档案：核算结果已进入付款阶段，无法反审批。",
                    "CalTableDisApproveValidator_2", "swc-hsas-opplugin"), fileNumber));
            }
        }
    }
}
