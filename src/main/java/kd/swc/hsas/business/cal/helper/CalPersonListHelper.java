/*
 * Calculation person list of a calculation task: keeps the task's person count
 * (hsas_calpayrolltask.calpersoncount) in step with its stored persons, and starts the progress of
 * a refresh of the list.
 */
package kd.swc.hsas.business.cal.helper;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

public class CalPersonListHelper {

    /**
     * 创建核算名单的刷新进度：任务的进度记录（hsas_calprogress）从零开始
     */
    public static void createProgressInfo(Long calTaskId) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calprogress");
        helper.deleteByFilter(new QFilter[] {new QFilter("caltask", "=", calTaskId)});
        DynamicObject progress = helper.generateEmptyDynamicObject();
        progress.set("caltask", calTaskId);
        progress.set("progress", 0);
        progress.set("createtime", new Date());
        helper.saveOne(progress);
    }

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
