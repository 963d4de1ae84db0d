/*
 * Stand-in for the host platform's workflow service: a process of a business key is a record of
 * the store's wf_processinstance entity ({businesskey, state}); none runs unless one is seeded, and
 * abandoning one sets its state to "abandoned".
 */
package kd.bos.servicehelper.workflow;

import host.Query;
import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

public final class WorkflowServiceHelper {
    private static final String ENTITY = "wf_processinstance";

    private static QFilter running(String businessKey) {
        return new QFilter("businesskey", "=", businessKey).and("state", "!=", "abandoned");
    }

    public static boolean inProcess(String businessKey) {
        return !Query.records(ENTITY, new QFilter[] {running(businessKey)}, null).isEmpty();
    }

    public static void abandonByBusienssKey(String businessKey) {
        for (DynamicObject process : Query.records(ENTITY, new QFilter[] {running(businessKey)}, null)) {
            process.set("state", "abandoned");
            Store.save(process);
        }
    }
}
