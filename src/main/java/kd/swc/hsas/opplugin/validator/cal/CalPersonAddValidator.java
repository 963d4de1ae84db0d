/*
 * Checks calculation persons before they are added to a task: the task must exist and not be
 * approved, and the same salary file (bo) may not be in the task already, neither stored nor
 * twice in the batch.
 */
package kd.swc.hsas.opplugin.validator.cal;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.enums.CalPayrollTaskStateEnum;
import kd.swc.hsbp.opplugin.validator.SWCDataBaseValidator;

/**
 * 薪资核算人员新增校验器
 */
public class CalPersonAddValidator extends SWCDataBaseValidator {

    /**
     * Each record is checked in order: the task must be present, the task must not be approved,
     * and the task and bo pair must be unique. The continue after either task error skips the
     * rest, so a rejected record never enters batchKeys.
     */
    @Override
    public void validate() {
        super.validate();
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calperson");
        Set<String> batchKeys = new HashSet<>(16);
        for (ExtendedDataEntity dataEntity : getDataEntities()) {
            DynamicObject calPerson = dataEntity.getDataEntity();
            // A task id of 0 is taken as no task, so the record gets a fatal error and its later
            // checks are skipped.
            long taskId = calPerson.getLong("caltask.id");
            if (taskId == 0) {
                addFatalErrorMessage(dataEntity, ResManager.loadKDString("薪资核算任务不存在或已删除。", "CalPersonAddValidator_0", "swc-hsas-opplugin"));
                continue;
            }
            if (CalPayrollTaskStateEnum.APPROVALED.getCode().equals(calPerson.getString("caltask.taskstatus"))) {
                addFatalErrorMessage(dataEntity, ResManager.loadKDString("核算任务已审批通过，不允许再添加核算人员。", "CalPersonAddValidator_1", "swc-hsas-opplugin"));
                continue;
            }
            long bo = calPerson.getLong("bo");
            QFilter filter = new QFilter("caltask", "=", taskId);
            filter.and(new QFilter("bo", "=", bo));
            // Leaving out the record's own id keeps a stored record from matching itself.
            filter.and(new QFilter("id", "!=", calPerson.getLong("id")));
            // batchKeys.add runs first and returns false when an earlier record of this batch had
            // the same pair. For example, two rows with task 5 and bo 9 both give "5@9", so the
            // second is rejected without a query. The database is asked only for keys that are new
            // in the batch.
            if (!batchKeys.add(taskId + "@" + bo) || helper.isExists(new QFilter[] {filter})) {
                addFatalErrorMessage(dataEntity, ResManager.loadKDString("{0}：该薪资档案已在核算任务中。", "CalPersonAddValidator_2",
                    "swc-hsas-opplugin", calPerson.getString("filenumber")));
            }
        }
    }
}
