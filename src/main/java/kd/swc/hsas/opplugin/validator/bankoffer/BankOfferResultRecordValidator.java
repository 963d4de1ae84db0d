/*
 * Checks bank report log records before the bank's result is recorded on them
 * (BankOfferResultRecordOp): an invalidated log (isfailure) takes no result.
 */
package kd.swc.hsas.opplugin.validator.bankoffer;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

public class BankOfferResultRecordValidator extends AbstractValidator {
    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : this.getDataEntities()) {
            if (dataEntity.getDataEntity().getBoolean("isfailure")) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("银行报盘记录{0}已作废，无法记录银行处理结果。",
                        "BankOfferResultRecordValidator_0", "swc-hsas-opplugin", dataEntity.getDataEntity().getString("number")));
            }
        }
    }
}
