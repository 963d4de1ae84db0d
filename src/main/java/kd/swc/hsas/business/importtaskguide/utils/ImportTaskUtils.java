/*
 * Keeps an import task (hsas_importtask) in step with its temporary data (hsas_temporarydata):
 * its count is the number of rows it still holds, and a task left without rows is empty ("8").
 */
package kd.swc.hsas.business.importtaskguide.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

public final class ImportTaskUtils {
    public static void updateImportTaskStatus(Long importTaskId) {
        SWCDataServiceHelper taskHelper = new SWCDataServiceHelper("hsas_importtask");
        DynamicObject importTask = taskHelper.queryOne(importTaskId);
        if (importTask == null) {
            return;
        }
        int count = new SWCDataServiceHelper("hsas_temporarydata")
            .queryOriginalCollection("id", new QFilter[] {new QFilter("importtask", "=", importTaskId)}).size();
        importTask.set("count", count);
        if (count == 0) {
            importTask.set("taskstatus", "8");
        }
        taskHelper.updateOne(importTask);
    }
}
