/*
 * Stand-in for the payroll base library's calculation table transfer: a transfer task of a
 * calculation task is queued as a record of host_transtask (caltask, action, createtime).
 */
package kd.swc.hsbp.business.trans;

import java.util.Date;

import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public final class TransCaltableCommonHelper {
    public static void addTransTask(long calTaskId, String action) {
        DynamicObject task = new DynamicObject(new DynamicObjectType("host_transtask"));
        task.set("caltask", calTaskId);
        task.set("action", action);
        task.set("createtime", new Date());
        Store.save(task);
    }
}
