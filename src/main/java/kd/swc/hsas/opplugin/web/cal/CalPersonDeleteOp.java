/*
 * Deletes calculation persons along with the data that hangs off them, and then refreshes the
 * calculation tasks they belonged to. The selected persons are grouped by their task. Inside the
 * transaction, each group's retro-calculation records, person marks, proration and result cover
 * data are removed. After the transaction, each distinct task gets a new person count and a
 * recomputed status. That refresh is skipped when the operation was started by data
 * synchronisation.
 */
package kd.swc.hsas.opplugin.web.cal;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.swc.hsas.business.cal.helper.CalPersonListHelper;
import kd.swc.hsas.business.cal.helper.CalResultCoverHelper;
import kd.swc.hsas.business.salarydeatilresult.helper.SalaryDetailResultMarkListHelper;
import kd.swc.hsas.opplugin.validator.cal.CalPersonDeleteValidator;
import kd.swc.hsbp.business.cal.helper.PayrollTaskHelper;
import kd.swc.hsbp.business.cal.helper.RetroCalHelper;
import kd.swc.hsbp.business.calperson.CalPersonHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * @Description 核算人员删除操作插件
 */
public final class CalPersonDeleteOp extends AbstractOperationServicePlugIn {

    /**
     * The task id is needed to group the persons and to find the tasks to refresh afterwards. The
     * keys are added to the platform's list in place.
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        e.getFieldKeys().add("caltask.id");
        e.getFieldKeys().add("caltask.taskstatus");
        e.getFieldKeys().add("filenumber");       
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new CalPersonDeleteValidator());
    }

    /**
     * All deletes run inside the operation's transaction, so if a helper throws, the person rows
     * are not removed on their own while this related data stays behind.
     */
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        // 获取待删除的一组核算人员信息（按任务分组）
        DynamicObject[] calPersons = e.getDataEntities();
        // Each person is keyed by its task id. For example, persons A and B on task 1 and person C
        // on task 2 give {1: [A, B], 2: [C]}, so each helper below is called once per task with
        // only that task's ids.
        Map<Long, List<DynamicObject>> calPersonMap =
            Arrays.stream(calPersons).collect(Collectors.groupingBy(calPerson -> calPerson.getLong("caltask.id")));

        new SWCDataServiceHelper("hsas_calperson");
        SalaryDetailResultMarkListHelper salaryDetailHelper = new SalaryDetailResultMarkListHelper();
        for (Map.Entry<Long, List<DynamicObject>> entry : calPersonMap.entrySet()) {
            // 核算任务ID
            Long calTaskId = entry.getKey();
            // 核算人员列表
            List<DynamicObject> calPersonList = entry.getValue();
            // 核算人员ID列表
            List<Long> calPersonIdLst = calPersonList.stream().map(calPerson -> calPerson.getLong("id"))
                    .collect(Collectors.toList());

            // 先删除追算的任务核算人员等信息
            RetroCalHelper.deleteRetroCalPerson(calTaskId, calPersonIdLst);

            // 删除核算人员信息
            salaryDetailHelper.delCalPersonAndDelCalPersonMark(calTaskId, new HashSet<>(calPersonIdLst));
            
            // This call uses the same per-task id list as the calls around it. It runs after the
            // persons and their marks have been deleted.
            CalPersonHelper.deleteProration(calPersonIdLst);

            // 清除核算结果冲销数据
            CalResultCoverHelper.cleanPersonCoverData(calPersonIdLst);
        }

    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);

        // The operation's variables come from the caller and mark whether this delete was started
        // by synchronisation.
        Map<String, String> variablesMap = getOption().getVariables();
        String syncDataOp = variablesMap.get("hr_hrdmsynctag_of_datasource");
        // Only the exact string "true" skips the refresh. A missing variable, or any other value,
        // still updates the tasks.
        if (syncDataOp != null && SWCStringUtils.equals(syncDataOp, "true")) {
            // 数据同步触发的删除不更新任务信息
            return;
        }

        DynamicObject[] dataEntitys = e.getDataEntities();
        // The set removes duplicates, so a task is updated once even when many of its persons were
        // deleted.
        Set<Long> taskIdSet = Arrays.stream(dataEntitys)
            .map(dataEntity -> dataEntity.getLong("caltask.id")).collect(Collectors.toSet());
        // For each task, the person count is rewritten before the locked status update runs.
        for (Long taskId : taskIdSet) {
            // 更新核算任务的核算人数
            CalPersonListHelper.updatePersonCount(taskId);

            // 删除人员后，修改核算任务的状态
            PayrollTaskHelper.updateCalPayRollTaskStatusWithLock(taskId);

        }
    }

}
