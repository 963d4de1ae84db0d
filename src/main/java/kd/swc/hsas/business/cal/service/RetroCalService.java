/*
 * Retro calculation: which calculation tasks are retro tasks, and abandoning retro events.
 */
package kd.swc.hsas.business.cal.service;

import java.util.Collection;
import java.util.Date;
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
            // A task type of null, or any code other than "2", maps to false.
            result.put(task.getLong("id"), RETRO_TASK_TYPE.equals(task.getString("tasktype")));
        }
        return result;
    }

    /**
     * 删除核算任务的回溯核算人员
     */
    public void deleteRetroCalTask(List<Long> calTaskIds) {
        // Rows are matched by the caltask field alone, so every retro person of the given tasks is
        // removed, whatever its own state.
        new SWCDataServiceHelper("hsas_retrocalperson").deleteByFilter(new QFilter[] {new QFilter("caltask", "in", calTaskIds)});
    }

    /**
     * 按id作废回溯事件
     */
    public void abandonRetroEventById(List<Long> ids) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_retroevent");
        // Only id and eventstatus are loaded, and the whole array is written back in one update;
        // ids that are not found are skipped.
        DynamicObject[] events = helper.query("id,eventstatus", new QFilter[] {new QFilter("id", "in", ids)});
        for (DynamicObject event : events) {
            event.set("eventstatus", EVENT_ABANDONED);
        }
        helper.update(events);
    }

    /**
     * 档案的首次生效日期早于已核算期间的结束日期时，该档案需从首次生效日期起追补：记下追补日期（retrodate）
     *
     * @param fileFirstBsedMap 档案id -> 首次生效日期
     */
    public void checkAndSetSalaryFileRetroDate(Map<Long, Date> fileFirstBsedMap) {
        SWCDataServiceHelper calPersonHelper = new SWCDataServiceHelper("hsas_calperson");
        SWCDataServiceHelper fileHelper = new SWCDataServiceHelper("hsas_salaryfile");
        for (Map.Entry<Long, Date> entry : fileFirstBsedMap.entrySet()) {
            QFilter filter = new QFilter("salaryfile.id", "=", entry.getKey());
            // A record counts when its task ends on or after the file's first effective date, so
            // the date falls within or before an already calculated period; if the date lies after
            // every task's end, nothing matches and the file is skipped.
            filter.and("caltask.enddate", ">=", entry.getValue());
            // isExists only asks whether such a record exists, so one matching record is enough to
            // set the retro date.
            if (!calPersonHelper.isExists(filter.toArray())) {
                continue;
            }
            DynamicObject file = fileHelper.loadSingle(entry.getKey());
            // A file id that no longer loads is passed over; otherwise retrodate is overwritten
            // with this first effective date, even when a retro date was already stored.
            if (file != null) {
                file.set("retrodate", entry.getValue());
                fileHelper.updateOne(file);
            }
        }
    }
}
