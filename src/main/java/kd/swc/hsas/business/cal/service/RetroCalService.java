/*
 * Retro calculation: which calculation tasks are retro tasks, and abandoning retro events.
 */
package kd.swc.hsas.business.cal.service;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

public class RetroCalService {

    /** The task type of a retro (backdated) calculation task. */
    public static final String RETRO_TASK_TYPE = "2";

    /** The status of an abandoned retro event. */
    public static final String EVENT_ABANDONED = "C";

    /**
     * 批量判断核算任务是否为回溯类型
     *
     * @return task id to whether its task type is retro, for each stored task asked for
     */
    public Map<Long, Boolean> batchCheckTaskisRetroType(Collection<Long> taskIds) {
        Map<Long, Boolean> result = new HashMap<>(16);
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calpayrolltask");
        for (DynamicObject task : helper.queryOriginalCollection("id,tasktype", new QFilter[] {new QFilter("id", "in", taskIds)})) {
            result.put(task.getLong("id"), RETRO_TASK_TYPE.equals(task.getString("tasktype")));
        }
        return result;
    }

    /**
     * 按id作废回溯事件
     */
    public void abandonRetroEventById(List<Long> ids) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_retroevent");
        DynamicObject[] events = helper.query("id,eventstatus", new QFilter[] {new QFilter("id", "in", ids)});
        for (DynamicObject event : events) {
            event.set("eventstatus", EVENT_ABANDONED);
        }
        helper.update(events);
    }
}
