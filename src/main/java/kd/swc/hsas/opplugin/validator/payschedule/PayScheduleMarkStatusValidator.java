/*
 * Checks pay schedules before they are marked: only an audited, enabled schedule is marked; it is
 * marked finished once it has started and isn't finished yet, and only a finished one is unmarked.
 */
package kd.swc.hsas.opplugin.validator.payschedule;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.swc.hsas.business.payschedule.PayScheduleHelper;
import kd.swc.hsas.common.enums.PayScheduleStatusEnum;
import kd.swc.hsbp.opplugin.validator.SWCDataBaseValidator;

public class PayScheduleMarkStatusValidator extends SWCDataBaseValidator {
    /**
     * Each record gets at most one message, picked in priority order: the audit and enable state
     * first, then the rule for the operation key. Operations other than marking or unmarking
     * finish only get the first check.
     */
    @Override
    public void validate() {
        super.validate();
        // The time is taken once, so all records are compared with the same instant.
        Date now = new Date();
        for (ExtendedDataEntity dataEntity : getDataEntities()) {
            DynamicObject paySchedule = dataEntity.getDataEntity();
            boolean finished = PayScheduleStatusEnum.FINISHED.getCode().equals(paySchedule.getString("schedulestatus"));
            Date startDate = paySchedule.getDate("startdate");
            String msg = null;
            // The status must be "C" and enable must be "1"; if either fails, no further check
            // runs.
            if (!"C".equals(paySchedule.getString("status")) || !"1".equals(paySchedule.getString("enable"))) {
                msg = ResManager.loadKDString("只有已审核且已启用的薪酬周期才能标记。", "PayScheduleMarkStatusValidator_0", "swc-hsas-opplugin");
            } else if (PayScheduleHelper.OP_MARK_FINISH.equals(getOperateKey())) {
                if (finished) {
                    msg = ResManager.loadKDString("薪酬周期已完成，无需重复标记。", "PayScheduleMarkStatusValidator_1", "swc-hsas-opplugin");
                } else if (startDate != null && startDate.after(now)) {
                    msg = ResManager.loadKDString("薪酬周期未开始，不能标记完成。", "PayScheduleMarkStatusValidator_2", "swc-hsas-opplugin");
                }
            } else if (PayScheduleHelper.OP_UNMARK_FINISH.equals(getOperateKey()) && !finished) {
                msg = ResManager.loadKDString("薪酬周期未完成，无需取消标记。", "PayScheduleMarkStatusValidator_3", "swc-hsas-opplugin");
            }
            // A null msg means the record passed.
            if (msg != null) {
                addErrorMessage(dataEntity, msg);
            }
        }
    }
}
