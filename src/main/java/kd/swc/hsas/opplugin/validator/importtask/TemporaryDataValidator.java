/*
 * Checks temporary import data before it is deleted: rows that are audited ("4") stay until they
 * are unaudited.
 */
package kd.swc.hsas.opplugin.validator.importtask;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.swc.hsbp.opplugin.validator.SWCDataBaseValidator;

public class TemporaryDataValidator extends SWCDataBaseValidator {
    @Override
    public void validate() {
        super.validate();
        if (!"delete".equals(getOperateKey())) {
            return;
        }
        for (ExtendedDataEntity dataEntity : getDataEntities()) {
            if ("4".equals(dataEntity.getDataEntity().getString("datastatus"))) {
                addErrorMessage(dataEntity, ResManager.loadKDString("已审核的数据不能删除，请先反审核。", "TemporaryDataValidator_0",
                    "swc-hsas-opplugin"));
            }
        }
    }
}
