/*
 * Checks proration rules before they are saved, on the fields that ProrationRuleSaveOp loads for
 * it: a rule needs both its numerator and its denominator.
 */
package kd.swc.hsas.opplugin.validator.prorationrule;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.opplugin.validator.SWCDataBaseValidator;

public class ProrationRuleSaveValidator extends SWCDataBaseValidator {
    @Override
    public void validate() {
        super.validate();
        for (ExtendedDataEntity dataEntity : this.getDataEntities()) {
            DynamicObject data = dataEntity.getDataEntity();
            if (SWCStringUtils.isEmpty(data.getString("numerator")) || SWCStringUtils.isEmpty(data.getString("denominator"))) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("请填写折算规则的分子和分母。", "ProrationRuleSaveValidator_0",
                        "swc-hsas-opplugin", new Object[0]));
            }
        }
    }
}
