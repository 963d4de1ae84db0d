/*
 * Rejects OP_DELDETAIL and OP_DELCOSTALLOT on calculation tasks flagged as retro tasks. Each
 * entity's own id is taken as the task id, and all of them are checked in one call to
 * RetroCalService.batchCheckTaskisRetroType. Every other operation passes.
 */
package kd.swc.hsas.opplugin.validator.cal.task;

import java.util.Arrays;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.swc.hsas.business.cal.service.RetroCalService;
import kd.swc.hsbp.common.enums.CalPersonOperationEnum;

/**
 * @Description 回溯核算任务下各按钮操作检验
 */
public class CalTaskRetroCalValidator extends AbstractValidator {


    @Override
    public void validate() {
        ExtendedDataEntity[] entities = this.getDataEntities();

        // 回溯核算任务标记
        Set<Long> taskIdSet = Arrays.stream(entities).map(entity -> entity.getDataEntity().getLong("id")).collect(Collectors.toSet());
        RetroCalService retroCalService = new RetroCalService();
        Map<Long, Boolean> retroTypeMap = retroCalService.batchCheckTaskisRetroType(taskIdSet);

        CalPersonOperationEnum calPersonOperationEnum = CalPersonOperationEnum.getCalOperationEnum(getOperateKey());
        for (ExtendedDataEntity entity : entities) {
            Long taskId = entity.getDataEntity().getLong("id");
            // A task missing from the returned map counts as not retro, so it is never blocked.
            boolean retroType = retroTypeMap.getOrDefault(taskId, Boolean.FALSE);
            //回溯核算任务不允许进行 OP_DELDETAIL、OP_DELCOSTALLOT 操作
            if (retroType && (CalPersonOperationEnum.OP_DELDETAIL.equals(calPersonOperationEnum) || CalPersonOperationEnum.OP_DELCOSTALLOT.equals(calPersonOperationEnum))) {
                // The operation's own name fills the placeholder, so one message serves both
                // blocked operations.
                String failMessage = ResManager.loadKDString("该核算任务为回溯任务，不可进行{0}操作。",
                        "CalPayRollTaskApproveBillList_7", "swc-hsas-formplugin",
                        new Object[]{calPersonOperationEnum.getOperationName()});
                addErrorMessage(entity, failMessage);
            }
        }
    }
}
