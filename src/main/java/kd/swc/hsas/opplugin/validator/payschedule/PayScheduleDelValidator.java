/*
 * Checks pay schedules before they are deleted: a schedule whose start date has come may not be
 * deleted.
 */
package kd.swc.hsas.opplugin.validator.payschedule;

import java.util.Date;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.swc.hsbp.opplugin.validator.SWCDataBaseValidator;

public class PayScheduleDelValidator extends SWCDataBaseValidator {
    @Override
    public void validate() {
        super.validate();
        Date now = new Date();
        for (ExtendedDataEntity dataEntity : getDataEntities()) {
            Date startDate = dataEntity.getDataEntity().getDate("startdate");
            if (startDate != null && !startDate.after(now)) {
                addErrorMessage(dataEntity, ResManager.loadKDString("薪酬周期已开始，不能删除。", "PayScheduleDelValidator_0",
                    "swc-hsas-opplugin"));
            }
        }
    }
}
