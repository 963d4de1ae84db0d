/*
 * Checks data grade records before they are submitted: DataGradeSubmitOp loads the dataentry rows
 * for this check, and a record without any row is kept back with its message.
 */
package kd.swc.hsas.opplugin.web.datagrade;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.swc.hsbp.opplugin.validator.SWCDataBaseValidator;

public class DataGradeSubmitValidator extends SWCDataBaseValidator {
    @Override
    public void validate() {
        super.validate();
        for (ExtendedDataEntity dataEntity : this.getDataEntities()) {
            if (dataEntity.getDataEntity().getDynamicObjectCollection("dataentry").isEmpty()) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("请至少维护一行分级数据后再提交。", "DataGradeSubmitValidator_0",
                        "swc-hsas-opplugin", new Object[0]));
            }
        }
    }
}
