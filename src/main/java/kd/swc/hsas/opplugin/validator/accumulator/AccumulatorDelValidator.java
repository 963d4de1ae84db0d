/*
 * Checks accumulator records before they are deleted. AccumulatorDeleteOp loads only the enable
 * flag, which audit sets to "1": an enabled accumulator is in use, so it is kept and reported,
 * while a record that is not enabled is deleted.
 */
package kd.swc.hsas.opplugin.validator.accumulator;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.opplugin.validator.SWCDataBaseValidator;

public class AccumulatorDelValidator extends SWCDataBaseValidator {
    @Override
    public void validate() {
        super.validate();
        for (ExtendedDataEntity dataEntity : this.getDataEntities()) {
            if (SWCStringUtils.equals("1", dataEntity.getDataEntity().getString("enable"))) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("已启用的累加项不能删除。", "AccumulatorDelValidator_0",
                        "swc-hsas-opplugin", new Object[0]));
            }
        }
    }
}
