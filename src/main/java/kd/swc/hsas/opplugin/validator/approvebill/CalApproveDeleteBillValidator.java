/*
 * Rejects deleting approval bills whose status is anything but A or F, adding one error for each
 * refused bill that names its bill number.
 */
package kd.swc.hsas.opplugin.validator.approvebill;

import java.util.Locale;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.swc.hsbp.opplugin.validator.SWCDataBaseValidator;

/**
 * Only a saved (status A) or abandoned (status F) bill can be deleted.
 */
public class CalApproveDeleteBillValidator extends SWCDataBaseValidator {

    @Override
    public void validate() {
        for (ExtendedDataEntity extendedDataEntity : getDataEntities()) {
            DynamicObject approveBill = extendedDataEntity.getDataEntity();
            String billStatus = approveBill.getString("billstatus");
            // A bill is refused only when both tests fail, so A or F passes and any other value,
            // null included, is rejected.
            if (!"A".equals(billStatus) && !"F".equals(billStatus)) {
                // Locale.ROOT keeps the formatting independent of the server's default locale.
                addErrorMessage(extendedDataEntity, String.format(Locale.ROOT, ResManager.loadKDString(
                        "%s：只能删除单据状态为“暂存”或“已废弃”的审批单。", "CalApproveDeleteBillValidator_0", "swc-hsas-opplugin"),
                        approveBill.getString("billno")));
            }
        }
    }
}
