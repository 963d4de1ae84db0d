/*
 * Rejects withdrawing approval bills whose status is not B, adding one error for each refused bill
 * that names its bill number.
 */
package kd.swc.hsas.opplugin.validator.approvebill;

import java.util.Locale;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.swc.hsbp.opplugin.validator.SWCDataBaseValidator;

/**
 * Only a submitted bill (status B) can be withdrawn.
 */
public class CalApproveUnsubmitBillValidator extends SWCDataBaseValidator {

    @Override
    public void validate() {
        for (ExtendedDataEntity extendedDataEntity : getDataEntities()) {
            DynamicObject approveBill = extendedDataEntity.getDataEntity();
            // A null or empty status is refused as well.
            if (!"B".equals(approveBill.getString("billstatus"))) {
                addErrorMessage(extendedDataEntity, String.format(Locale.ROOT, ResManager.loadKDString(
                        "%s：只能撤回单据状态为“已提交”的审批单。", "CalApproveUnsubmitBillValidator_0", "swc-hsas-opplugin"),
                        approveBill.getString("billno")));
            }
        }
    }
}
