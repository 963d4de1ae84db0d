/*
 * Checks that the post-calculation scheme linked to each entity's calculation task allows the
 * operation being run. Task ids come from each entity's "caltask.id" reference, and the scheme
 * objects for all of them are fetched in one call through SWCPayRollSceneService. The operation
 * key then decides what is tested. Approval-type operations need the "calapprove" flag,
 * OP_DELDETAIL needs the scheme id to equal SWCPayRollSceneConstant.COMMON_SCHEME_ID, and
 * OP_DELCOSTALLOT needs "costallot". Any other operation passes unchecked, and failures are
 * attached to the entity as ordinary error messages.
 */
package kd.swc.hsas.opplugin.validator.cal;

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
 * description: 薪酬核算过程用的方案启用验证
 */
public class SchemeAfterCalValidator extends AbstractValidator {

    @Override
    public void validate() {
        ExtendedDataEntity[] entities = this.getDataEntities();

        // 根据核算任务，查询关联过来的算后处理类型
        Set<Long> taskIdSet = Arrays.stream(entities).map(entity -> entity.getDataEntity().getLong("caltask.id")).collect(Collectors.toSet());
        // One bulk query serves the whole batch. Duplicate task ids collapse in the set, so two
        // entities on the same task share one scheme object from the map.
        SWCPayRollSceneService sceneService = SWCPayRollSceneService.createInstance();
        Map<Long, DynamicObject> schemeAfterCalObjMap = sceneService.queryAfterCalObjByTask(taskIdSet);

        // The enum is resolved once from the operation key, since every entity in this batch goes
        // through the same operation.
        CalPersonOperationEnum calPersonOperationEnum = CalPersonOperationEnum.getCalOperationEnum(getOperateKey());
        for (ExtendedDataEntity entity : entities) {
            Long taskId = entity.getDataEntity().getLong("caltask.id");
            DynamicObject schemeAfterCalObj = schemeAfterCalObjMap.get(taskId);
            // A task with no scheme in the map is skipped, so it passes every check instead of
            // failing.
            if (schemeAfterCalObj == null) {
                continue;
            }
            if (CalPersonOperationEnum.OP_APPROVE.equals(calPersonOperationEnum) || CalPersonOperationEnum.OP_DISAPPROVE.equals(calPersonOperationEnum)
                    || CalPersonOperationEnum.OP_CREATEAPPROVE.equals(calPersonOperationEnum)) {
                //校验算后处理方案的薪资审批
                boolean calapprove = schemeAfterCalObj.getBoolean("calapprove");
                // Only a false flag adds an error; the scheme's "number" fills the placeholder so
                // the user can see which scheme to change.
                if (!calapprove) {
                    String failMessage = ResManager.loadKDString("该核算任务的核算后处理方案{0}中未启用薪资审批业务。",
                            "CalPayRollTaskApproveBillList_4", "swc-hsas-formplugin",
                            new Object[]{schemeAfterCalObj.getString("number")});
                    addErrorMessage(entity, failMessage);
                }
            } else if (CalPersonOperationEnum.OP_DELDETAIL.equals(calPersonOperationEnum)) {
                //校验算后处理方案的工资发放
                Long schemeAfterCalId = schemeAfterCalObj.getLong("id");
                // compareTo compares the Long values by value, not by reference. Any scheme id
                // other than COMMON_SCHEME_ID rejects the entity for this operation.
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
