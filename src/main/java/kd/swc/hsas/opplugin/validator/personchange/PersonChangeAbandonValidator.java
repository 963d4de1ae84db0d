/*
 * Checks person-change records before they are abandoned. PersonChangeAbandonOp sets status "0"
 * on the records it abandons, so a record already at "0" is reported and kept out.
 */
package kd.swc.hsas.opplugin.validator.personchange;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.opplugin.validator.SWCDataBaseValidator;

public class PersonChangeAbandonValidator extends SWCDataBaseValidator {
    @Override
    public void validate() {
        super.validate();
        for (ExtendedDataEntity dataEntity : this.getDataEntities()) {
            if (SWCStringUtils.equals("0", dataEntity.getDataEntity().getString("status"))) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("%s：人员变动已废弃，无需再次废弃。", "PersonChangeAbandonValidator_0",
                        "swc-hsas-opplugin", dataEntity.getDataEntity().getString("number")));
            }
        }
    }
}
