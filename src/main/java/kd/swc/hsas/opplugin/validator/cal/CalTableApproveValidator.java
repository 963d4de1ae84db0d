/*
 * Checks calculation records before they are approved: only an audited record (or one whose
 * approval did not pass) may be approved, and a record whose pay is stopped for good may not.
 */
package kd.swc.hsas.opplugin.validator.cal;

import java.util.Locale;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.swc.hsbp.common.enums.CalStateEnum;
import kd.swc.hsbp.common.enums.OnHoldStatusEnum;
import kd.swc.hsbp.opplugin.validator.SWCDataBaseValidator;

/**
 * 核算审批校验器
 */
public class CalTableApproveValidator extends SWCDataBaseValidator {

    @Override
    public void validate() {
        super.validate();
        for (ExtendedDataEntity dataEntity : getDataEntities()) {
            DynamicObject calPerson = dataEntity.getDataEntity();
            String fileNumber = calPerson.getString("salaryfilev.number");
            String calState = calPerson.getString("calstatus");
            if (String.valueOf(OnHoldStatusEnum.STATUS_STOPPAY.getCode()).equals(calPerson.getString("onholdstatus"))) {
                addErrorMessage(dataEntity, String.format(Locale.ROOT, ResManager.loadKDString("编号为%s的档案：核算记录为终止发放状态，无法审批。",
                    "CalTableApproveValidator_1", "swc-hsas-opplugin"), fileNumber));
            } else if (!CalStateEnum.AUDIT.getCode().equals(calState) && !CalStateEnum.APPROVALED_NOT_PASS.getCode().equals(calState)) {
                addErrorMessage(dataEntity, String.format(Locale.ROOT, ResManager.loadKDString("编号为%s的档案：核算结果未审核，无法审批。",
                    "CalTableApproveValidator_2", "swc-hsas-opplugin"), fileNumber));
            }
        }
    }
}
