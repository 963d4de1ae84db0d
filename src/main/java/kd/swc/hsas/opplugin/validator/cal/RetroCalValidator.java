/*
 * Blocks the delete-detail and delete-cost-allocation operations on records whose calculation task
 * is retroactive. validate collects the distinct task ids, asks RetroCalService in one batch which
 * ones are retroactive, and maps the current operate key to an operation type; each record on a
 * retroactive task gets an error naming that operation.
 */
package kd.swc.hsas.opplugin.validator.cal;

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
 * 回溯核算任务操作校验器
 *
 */
public class RetroCalValidator extends AbstractValidator {

    @Override
    public void validate() {
        ExtendedDataEntity[] entities = this.getDataEntities();
        Set<Long> taskIdSet = Arrays.stream(entities).map(entity -> entity.getDataEntity().getLong("caltask.id"))
                .collect(Collectors.toSet());
        RetroCalService retroCalService = new RetroCalService();
        Map<Long, Boolean> retroTypeMap = retroCalService.batchCheckTaskisRetroType(taskIdSet);
        String operateKey = this.getOperateKey();
        // 根据操作标识获取操作类型
        CalPersonOperationEnum calPersonOperationEnum = CalPersonOperationEnum.getCalOperationEnum(operateKey);
        String failMessage;
        for (ExtendedDataEntity entity : entities) {
            // 核算任务id
            Long taskId = entity.getDataEntity().getLong("caltask.id");
            // Tasks missing from the batch result count as not retroactive, so their records pass.
            boolean retroType = retroTypeMap.getOrDefault(taskId, Boolean.FALSE);
            // 回溯类型的核算任务不允许删除明细和删除成本分配操作
            if (retroType && (CalPersonOperationEnum.OP_DELDETAIL.equals(calPersonOperationEnum)
                    || CalPersonOperationEnum.OP_DELCOSTALLOT.equals(calPersonOperationEnum))) {
                failMessage =
                        ResManager.loadKDString("该核算任务为回溯任务，不可进行{0}操作。", "CalPayRollTaskApproveBillList_7",
                                "swc-hsas-formplugin", new Object[] {calPersonOperationEnum.getOperationName()});
                this.addErrorMessage(entity, failMessage);
            }
        }
    }
}
