/*
 * Checks person-change records before proration data is generated from them, on the fields that
 * PersonChangeGenProrationOp loads: an abandoned record (status "0") or one whose proration data
 * is already generated (generatedstatus "1") is kept out, and so is one without a salary file,
 * change reason or change date.
 */
package kd.swc.hsas.opplugin.validator.personchange;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.opplugin.validator.SWCDataBaseValidator;

public class PersonChangeGenProrationValidator extends SWCDataBaseValidator {
    @Override
    public void validate() {
        super.validate();
        for (ExtendedDataEntity dataEntity : this.getDataEntities()) {
            DynamicObject data = dataEntity.getDataEntity();
            String number = data.getString("number");
            if (SWCStringUtils.equals("0", data.getString("status"))) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("%s：人员变动已废弃，无法生成分段事件。",
                        "PersonChangeGenProrationValidator_0", "swc-hsas-opplugin", number));
            } else if (SWCStringUtils.equals("1", data.getString("generatedstatus"))) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("%s：人员变动已生成分段事件，无需再次生成。",
                        "PersonChangeGenProrationValidator_1", "swc-hsas-opplugin", number));
            } else if (data.getLong("salaryfile.id") == 0L || data.getLong("changereason.id") == 0L
                    || data.getDate("changedate") == null) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("%s：薪资档案、变动原因和变动日期不能为空。",
                        "PersonChangeGenProrationValidator_2", "swc-hsas-opplugin", number));
            }
        }
    }
}
