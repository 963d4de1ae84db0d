/*
 * Marks pay schedules: "markfinish" finishes a schedule and records who marked it and when;
 * "unmarkfinish" takes the mark back, and the schedule is unstarted or in progress again by its
 * start date.
 */
package kd.swc.hsas.business.payschedule;

import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.swc.hsas.common.enums.PayScheduleStatusEnum;

public final class PayScheduleHelper {
    public static final String OP_MARK_FINISH = "markfinish";
    public static final String OP_UNMARK_FINISH = "unmarkfinish";

    public static void markPayScheduleStatus(String operationKey, DynamicObject[] paySchedules) {
        Date now = new Date();
        for (DynamicObject paySchedule : paySchedules) {
            if (OP_MARK_FINISH.equals(operationKey)) {
                paySchedule.set("schedulestatus", PayScheduleStatusEnum.FINISHED.getCode());
                paySchedule.set("markuser", RequestContext.get().getCurrUserId());
                paySchedule.set("finishtime", now);
            } else if (OP_UNMARK_FINISH.equals(operationKey)) {
                Date startDate = paySchedule.getDate("startdate");
                boolean started = startDate != null && !startDate.after(now);
                paySchedule.set("schedulestatus",
                    (started ? PayScheduleStatusEnum.PROCESSING : PayScheduleStatusEnum.UNSTARTED).getCode());
                paySchedule.set("markuser", 0L);
                paySchedule.set("finishtime", null);
            }
        }
    }
}
