/*
 * Checks a calculation step configuration before it is kept as a draft or moved to the next step:
 * it needs a name and at least one step in its step tree.
 */
package kd.swc.hsas.opplugin.validator.calstep;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.opplugin.validator.SWCDataBaseValidator;

/**
 * 核算流程配置暂存/下一步校验器
 */
public class CalStepCfgNextValidator extends SWCDataBaseValidator {

    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : getDataEntities()) {
            DynamicObject cfg = dataEntity.getDataEntity();
            if (SWCStringUtils.isEmpty(cfg.getString("name"))) {
                addErrorMessage(dataEntity, ResManager.loadKDString("请填写名称。", "CalStepCfgNextValidator_0", "swc-hsas-opplugin"));
            }
            if (cfg.getDynamicObjectCollection("cfgtreeent").isEmpty()) {
                addErrorMessage(dataEntity, ResManager.loadKDString("请至少配置一个核算步骤。", "CalStepCfgNextValidator_1", "swc-hsas-opplugin"));
            }
        }
    }
}
