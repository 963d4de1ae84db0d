/*
 * Checks pay schedules before they are saved: the end date may not lie before the start date.
 */
package kd.swc.hsas.opplugin.validator.payschedule;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.swc.hsbp.opplugin.validator.SWCDataBaseValidator;

public class PayScheduleSaveValidator extends SWCDataBaseValidator {
    @Override
    public void validate() {
        super.validate();
        for (ExtendedDataEntity dataEntity : getDataEntities()) {
            if (!isDateRangeValid(dataEntity.getDataEntity())) {
                addErrorMessage(dataEntity, ResManager.loadKDString("结束日期不能早于开始日期。", "PayScheduleSaveValidator_0",
                    "swc-hsas-opplugin"));
            }
        }
    }

    /** Whether the schedule's end date, where there is one, lies on or after its start date. */
    static boolean isDateRangeValid(DynamicObject paySchedule) {
        Date startDate = paySchedule.getDate("startdate");
        Date endDate = paySchedule.getDate("enddate");
        return startDate == null || endDate == null || !endDate.before(startDate);
    }
}
