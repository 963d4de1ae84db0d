/*
 * Calculation person list of a calculation task: keeps the task's person count
 * (hsas_calpayrolltask.calpersoncount) in step with its stored persons.
 */
package kd.swc.hsas.business.cal.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

public class CalPersonListHelper {

    /**
     * 更新核算任务的核算人数
     */
    public static void updatePersonCount(Long calTaskId) {
        SWCDataServiceHelper taskHelper = new SWCDataServiceHelper("hsas_calpayrolltask");
        DynamicObject task = taskHelper.loadSingle(calTaskId);
        if (task == null) {
            return;
        }
        int count = new SWCDataServiceHelper("hsas_calperson")
            .queryOriginalCollection("id", new QFilter[] {new QFilter("caltask.id", "=", calTaskId)}).size();
        task.set("calpersoncount", count);
        taskHelper.updateOne(task);
    }
}
