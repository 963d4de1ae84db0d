/*
 * Runs the same post-calculation scheme checks as SchemeAfterCalValidator, but on calculation task
 * records themselves, so each entity's own "id" is the task id. Schemes for the whole batch are
 * fetched in one call through SWCPayRollSceneService, and the operation key decides the test.
 * Approval-type operations require "calapprove", OP_DELDETAIL requires the scheme id to equal
 * SWCPayRollSceneConstant.COMMON_SCHEME_ID, and OP_DELCOSTALLOT requires "costallot". All other
 * operations pass, and each failure is an ordinary error on that task.
 */
package kd.swc.hsas.opplugin.validator.cal.task;

import java.util.Arrays;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.swc.hsas.business.payrollscene.constant.SWCPayRollSceneConstant;
import kd.swc.hsas.business.payrollscene.service.SWCPayRollSceneService;
import kd.swc.hsbp.common.enums.CalPersonOperationEnum;

/**
 * description: 薪酬核算任务单用的方案启用验证
 *
 */
public class CalTaskSchemeAfterCalValidator extends AbstractValidator {

    @Override
    public void validate() {
        ExtendedDataEntity[] entities = this.getDataEntities();

        // 根据核算任务，查询关联过来的算后处理类型
        Set<Long> taskIdSet = Arrays.stream(entities).map(entity -> entity.getDataEntity().getLong("id")).collect(Collectors.toSet());
        SWCPayRollSceneService sceneService = SWCPayRollSceneService.createInstance();
        // The task id set removes duplicates, and the returned map is keyed by task id, which is
        // how each entity finds its scheme below.
        Map<Long, DynamicObject> schemeAfterCalObjMap = sceneService.queryAfterCalObjByTask(taskIdSet);

        // The same enum applies to every entity in the batch, so it is looked up once outside the
        // loop.
        CalPersonOperationEnum calPersonOperationEnum = CalPersonOperationEnum.getCalOperationEnum(getOperateKey());
        for (ExtendedDataEntity entity : entities) {
            Long taskId = entity.getDataEntity().getLong("id");
            DynamicObject schemeAfterCalObj = schemeAfterCalObjMap.get(taskId);
            // A task with no scheme in the map skips all checks and passes.
            if (schemeAfterCalObj == null) {
                continue;
            }
            if (CalPersonOperationEnum.OP_APPROVE.equals(calPersonOperationEnum) || CalPersonOperationEnum.OP_DISAPPROVE.equals(calPersonOperationEnum)
                    || CalPersonOperationEnum.OP_CREATEAPPROVE.equals(calPersonOperationEnum)) {
                //校验算后处理方案的薪资审批
                boolean calapprove = schemeAfterCalObj.getBoolean("calapprove");
                // The scheme's "number" is put into the message so the user knows which scheme
                // lacks approval.
                if (!calapprove) {
                    String failMessage = ResManager.loadKDString("该核算任务的核算后处理方案{0}中未启用薪资审批业务。",
                            "CalPayRollTaskApproveBillList_4", "swc-hsas-formplugin",
                            new Object[]{schemeAfterCalObj.getString("number")});
                    addErrorMessage(entity, failMessage);
                }
            } else if (CalPersonOperationEnum.OP_DELDETAIL.equals(calPersonOperationEnum)) {
                //校验算后处理方案的工资发放
                Long schemeAfterCalId = schemeAfterCalObj.getLong("id");
                // Any scheme id whose value differs from COMMON_SCHEME_ID rejects the task for
                // this operation.
                if (SWCPayRollSceneConstant.COMMON_SCHEME_ID.compareTo(schemeAfterCalId) != 0) {
                    String failMessage = ResManager.loadKDString("该核算任务的核算后处理类型为非薪资发放，不支持进行发放及工资条相关操作。",
                            "CalPayrollTaskSalarySlipList_9",
                            "swc-hsas-formplugin",
                            new Object[]{schemeAfterCalObj.getString("number")});
                    addErrorMessage(entity, failMessage);
                }
            } else if (CalPersonOperationEnum.OP_DELCOSTALLOT.equals(calPersonOperationEnum)) {
                //校验算后处理方案的成本分摊
                boolean costallot = schemeAfterCalObj.getBoolean("costallot");
                // A false "costallot" flag on the scheme adds the error; a true flag lets the task
                // through.
                if (!costallot) {
                    String failMessage = ResManager.loadKDString("该核算任务的核算后处理方案{0}中未启用成本分摊业务。",
                            "CalPayRollTaskCostAllotList_17",
                            "swc-hsas-formplugin",
                            new Object[]{schemeAfterCalObj.getString("number")});
                    addErrorMessage(entity, failMessage);
                }
            }
        }
    }
}
