/*
 * Stand-in for the payroll base library's payroll task service: refreshes a task
 * (hsas_calpayrolltask) from its calculation records, writing how many it has (totalcount) and how
 * many of them each calculation state holds (statecount, "state:count" joined by commas).
 */
package kd.swc.hsbp.business.cal.helper;

import java.util.Map;
import java.util.TreeMap;

import host.Query;
import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

public final class PayrollTaskHelper {
    public static void updateCalPayRollTaskStatus(Long calTaskId) {
        DynamicObject task = Store.load("hsas_calpayrolltask", calTaskId);
        if (task == null) {
            return;
        }
        Map<String, Integer> counts = new TreeMap<>();
        int total = 0;
        for (DynamicObject person : Query.records("hsas_calperson", new QFilter[] {new QFilter("caltask.id", "=", calTaskId)}, null)) {
            counts.merge(String.valueOf(person.getString("calstatus")), 1, Integer::sum);
            total++;
        }
        StringBuilder sb = new StringBuilder();
        counts.forEach((state, count) -> sb.append(sb.length() == 0 ? "" : ",").append(state).append(':').append(count));
        task.set("totalcount", total);
        task.set("statecount", sb.toString());
        Store.save(task);
    }

    public static synchronized void updateCalPayRollTaskStatusWithLock(Long calTaskId) {
        updateCalPayRollTaskStatus(calTaskId);
    }
}
