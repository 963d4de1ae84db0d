/*
 * Rejects abandoning approval bills whose status is not G, adding one error for each such bill
 * with its bill number in the message.
 */
package kd.swc.hsas.opplugin.validator.approvebill;

import java.util.Locale;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.swc.hsbp.opplugin.validator.SWCDataBaseValidator;

/**
 * Only a bill whose approval didn't pass (status G) can be abandoned.
 */
public class CalApproveAbandonedValidator extends SWCDataBaseValidator {

    @Override
    public void validate() {
        for (ExtendedDataEntity extendedDataEntity : getDataEntities()) {
            DynamicObject approveBill = extendedDataEntity.getDataEntity();
            // A null status is refused as well, because "G".equals(null) is false.
            if (!"G".equals(approveBill.getString("billstatus"))) {
                // String.format fills %s with the bill number after the text is loaded, so the
                // localized text must keep its %s placeholder.
                addErrorMessage(extendedDataEntity, String.format(Locale.ROOT, ResManager.loadKDString(
                        "%s：只能对审批状态为“审批不通过”的审批单操作废弃。", "CalApproveAbandonedValidator_0", "swc-hsas-opplugin"),
                        approveBill.getString("billno")));
            }
        }
    }
}
