/*
 * Checks pay details before they are unlocked (PayDetailUnlockOp): a detail that holds no lock
 * (lockuuid empty) has nothing to unlock.
 */
package kd.swc.hsas.opplugin.validator.resendpaydetail;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.swc.hsbp.common.util.SWCStringUtils;

public class PayDetailUnlockValidator extends AbstractValidator {
    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : this.getDataEntities()) {
            if (SWCStringUtils.isEmpty(dataEntity.getDataEntity().getString("lockuuid"))) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("发放明细未被锁定，无需解锁。",
                        "PayDetailUnlockValidator_0", "swc-hsas-opplugin"));
            }
        }
    }
}
