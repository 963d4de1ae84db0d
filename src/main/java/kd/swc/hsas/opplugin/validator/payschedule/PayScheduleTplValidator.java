/*
 * Checks pay schedule templates before they are deleted: an audited or enabled template stays.
 */
package kd.swc.hsas.opplugin.validator.payschedule;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.swc.hsbp.opplugin.validator.SWCDataBaseValidator;

public class PayScheduleTplValidator extends SWCDataBaseValidator {
    @Override
    public void validate() {
        // The base validator's checks run before this per-record check.
        super.validate();
        for (ExtendedDataEntity dataEntity : getDataEntities()) {
            DynamicObject template = dataEntity.getDataEntity();
            // Either condition alone blocks the delete: status "C" or enable "1". A template whose
            // status or enable is null passes, because the literal-first equals calls return false
            // on null.
            if ("C".equals(template.getString("status")) || "1".equals(template.getString("enable"))) {
                addErrorMessage(dataEntity, ResManager.loadKDString("已审核或已启用的薪酬周期模板不能删除。", "PayScheduleTplValidator_0",
                    "swc-hsas-opplugin"));
            }
        }
    }
}
