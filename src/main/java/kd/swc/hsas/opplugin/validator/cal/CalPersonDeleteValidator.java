/*
 * Checks that payroll calculation person records may be deleted, unless the operation carries the
 * data-source sync flag, in which case no checks run. One query fetches the ids of the selected
 * records whose stored calculation status is anything other than not calculated. Each entity is
 * then checked against its task: a missing task gives one error. Otherwise, an approved task and a
 * non-uncalculated status can each add an error, so a record can collect two.
 */
package kd.swc.hsas.opplugin.validator.cal;

import java.util.Arrays;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.enums.CalPayrollTaskStateEnum;
import kd.swc.hsbp.common.enums.CalStateEnum;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.opplugin.validator.SWCDataBaseValidator;

/**
 * 薪资核算人员删除校验
 */
public class CalPersonDeleteValidator extends SWCDataBaseValidator {

    @Override
    public void validate() {
        // Base-class checks run first, so they apply even when the sync flag below skips this
        // class's own checks.
        super.validate();
        Map<String, String> variablesMap = getOption().getVariables();
        String syncDataOp = variablesMap.get("hr_hrdmsynctag_of_datasource");
        // Only the exact string "true" skips validation; a missing or any other value falls
        // through to the full checks.
        if (syncDataOp != null && SWCStringUtils.equals(syncDataOp, "true")) {
            return;
        }
        ExtendedDataEntity[] extendedDataEntitys = getDataEntities();
        Set<Long> calPersonIdSet =
            Arrays.stream(extendedDataEntitys).map(extendedDataEntity -> extendedDataEntity.getDataEntity().getLong("id"))
                .collect(Collectors.toSet());
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calperson");
        QFilter filter = new QFilter("id", "in", calPersonIdSet);
        // Status is read from the database rather than the in-memory entity, so the check uses the
        // stored state of each selected id.
        filter.and("calstatus", "!=", CalStateEnum.UNCAL.getCode());
        DynamicObjectCollection statusFails = helper.queryOriginalCollection("id,filenumber", filter.toArray());
        String errorMsg = ResManager.loadKDString("%s：删除失败，只可对核算状态为“未计算”的核算人员记录操作删除。",
            "DeleteCalPersonTask_0", "swc-hsas-business");
        // Ids are collected into a set so each entity's lookup in the loop below is constant time.
        Set<Long> statusFailIds = statusFails.stream().map(o -> o.getLong("id")).collect(Collectors.toSet());
        for (ExtendedDataEntity extendedDataEntity : extendedDataEntitys) {
            // A zero task id means the reference is empty; the other checks are skipped so no task
            // fields are read from it.
            if (extendedDataEntity.getDataEntity().getLong("caltask.id") == 0) {
                String failMsg = ResManager.loadKDString("薪资核算任务不存在或已删除。", "TaskService_39", "swc-hsas-formplugin");
                addFatalErrorMessage(extendedDataEntity, failMsg);
            } else {

                if (CalPayrollTaskStateEnum.APPROVALED.getCode()
                    .equals(extendedDataEntity.getDataEntity().getString("caltask.taskstatus"))) {
                    String failMsg =
                        ResManager.loadKDString("核算任务已审批通过，不允许再删除核算人员。", "CalPersonOperateList_2", "swc-hsas-formplugin");
                    addFatalErrorMessage(extendedDataEntity, failMsg);
                }
                String fileNumber = extendedDataEntity.getDataEntity().getString("filenumber");
                // This check is independent of the approval check above, so an entity can receive
                // both fatal errors.
                if (statusFailIds.contains(extendedDataEntity.getDataEntity().getLong("id"))) {
                    addFatalErrorMessage(extendedDataEntity, String.format(Locale.ROOT, errorMsg, fileNumber));
                }
            }
        }
    }
}
