/*
 * Checks bank report log records before they are invalidated (BankOfferLogInvalidOp): a log that
 * is already invalid (isfailure) can't be invalidated again.
 */
package kd.swc.hsas.opplugin.validator.bankoffer;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

public class BankOfferLogInvalidValidator extends AbstractValidator {
    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : this.getDataEntities()) {
            if (dataEntity.getDataEntity().getBoolean("isfailure")) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("银行报盘记录{0}已作废，无法重复作废。",
                        "BankOfferLogInvalidValidator_0", "swc-hsas-opplugin", dataEntity.getDataEntity().getString("number")));
            }
        }
    }
}
