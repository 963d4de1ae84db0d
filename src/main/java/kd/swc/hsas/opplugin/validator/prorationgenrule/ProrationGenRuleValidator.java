/*
 * Rejects a proration rule on save, submit, confirmchange or changesave when its "entryentity"
 * collection is empty. validate filters on the operation key and hands off to checkSave, which
 * checks every data entity in the batch and adds one error per offending entity.
 */
package kd.swc.hsas.opplugin.validator.prorationgenrule;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.util.CollectionUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * 折算规则提交校验器
 *
 */
public class ProrationGenRuleValidator extends AbstractValidator {


    @Override
    public void validate() {
        String operateKey = getOperateKey();
        // The keys are compared as exact strings, so any other operation passes with no check at
        // all.
        if (SWCStringUtils.equals("save", operateKey)
                || SWCStringUtils.equals("submit", operateKey)
                || SWCStringUtils.equals("confirmchange", operateKey)
                || SWCStringUtils.equals("changesave", operateKey)) {
            checkSave();
        }
    }

    private void checkSave() {
        ExtendedDataEntity[] entities = this.getDataEntities();
        for (ExtendedDataEntity entity : entities) {
            DynamicObjectCollection entry = entity.getDataEntity().getDynamicObjectCollection("entryentity");
            // A rule with no rows gets its own error and the loop goes on, so one batch can report
            // several failing rules at once.
            if (CollectionUtils.isEmpty(entry)) {
                addErrorMessage(entity,
                        ResManager.loadKDString("请先维护“规则设置”。", "ProrationGenRuleValidator_0", "swc-hsas-opplugin",
                                new Object[]{}));
            }
        }
    }
}
