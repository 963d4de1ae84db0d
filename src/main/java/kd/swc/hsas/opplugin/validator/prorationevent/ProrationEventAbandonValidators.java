/*
 * Checks proration events before they are abandoned. ProrationEventAbandonOp sets eventstatus "2"
 * without any check of its own, so an event already abandoned (eventstatus "2") or referenced
 * (referencestatus "2") is reported here and kept out.
 */
package kd.swc.hsas.opplugin.validator.prorationevent;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.opplugin.validator.SWCDataBaseValidator;

public class ProrationEventAbandonValidators extends SWCDataBaseValidator {
    @Override
    public void validate() {
        super.validate();
        for (ExtendedDataEntity dataEntity : this.getDataEntities()) {
            DynamicObject data = dataEntity.getDataEntity();
            if (SWCStringUtils.equals("2", data.getString("eventstatus"))) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("已废弃的数据无需再次废弃。",
                        "ProrationEventAbandonValidators_0", "swc-hsas-opplugin", new Object[0]));
            } else if (SWCStringUtils.equals("2", data.getString("referencestatus"))) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("已引用的数据不允许废弃。",
                        "ProrationEventAbandonValidators_1", "swc-hsas-opplugin", new Object[0]));
            }
        }
    }
}
