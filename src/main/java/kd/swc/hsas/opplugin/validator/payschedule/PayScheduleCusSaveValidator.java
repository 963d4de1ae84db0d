/*
 * Checks a custom pay schedule before it is saved: its payroll group gives the org and its
 * payroll scene the period type, so both must be chosen, and the end date may not lie before the
 * start date.
 */
package kd.swc.hsas.opplugin.validator.payschedule;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.swc.hsbp.opplugin.validator.SWCDataBaseValidator;

public class PayScheduleCusSaveValidator extends SWCDataBaseValidator {
    @Override
    public void validate() {
        super.validate();
        for (ExtendedDataEntity dataEntity : getDataEntities()) {
            DynamicObject paySchedule = dataEntity.getDataEntity();
            if (paySchedule.getDynamicObject("payrollgrp") == null || paySchedule.getDynamicObject("payrollscene") == null) {
                addErrorMessage(dataEntity, ResManager.loadKDString("请选择薪资核算组和薪资核算场景。", "PayScheduleCusSaveValidator_0",
                    "swc-hsas-opplugin"));
            } else if (!PayScheduleSaveValidator.isDateRangeValid(paySchedule)) {
                addErrorMessage(dataEntity, ResManager.loadKDString("结束日期不能早于开始日期。", "PayScheduleCusSaveValidator_1",
                    "swc-hsas-opplugin"));
            }
        }
    }
}
