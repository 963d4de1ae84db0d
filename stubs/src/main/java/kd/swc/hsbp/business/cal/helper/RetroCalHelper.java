/*
 * Stand-in for the payroll base library's retro calculation helper: the retro calculation persons
 * (hsas_retrocalperson) of a task on the in-memory store.
 */
package kd.swc.hsbp.business.cal.helper;

import java.util.List;

import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

public final class RetroCalHelper {
    /** Deletes the task's retro calculation persons that stand for the given calculation persons. */
    public static void deleteRetroCalPerson(Long calTaskId, List<Long> calPersonIds) {
        QFilter filter = new QFilter("caltask", "=", calTaskId);
        filter.and(new QFilter("calperson", "in", calPersonIds));
        new SWCDataServiceHelper("hsas_retrocalperson").deleteByFilter(new QFilter[] {filter});
    }
}
