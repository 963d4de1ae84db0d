/*
 * Checks a salary difference report display scheme before it is saved: its advanceinfo, which
 * SalaryDiffRptDisplaySchemeSaveOp loads for this check, must be filled.
 */
package kd.swc.hsas.opplugin.validator.salaryrpt;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.opplugin.validator.SWCDataBaseValidator;

public class SalDiffRptSchemeAdvanceInfoSaveValidator extends SWCDataBaseValidator {
    @Override
    public void validate() {
        super.validate();
        for (ExtendedDataEntity dataEntity : this.getDataEntities()) {
            if (SWCStringUtils.isEmpty(dataEntity.getDataEntity().getString("advanceinfo"))) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("请先完成高级设置。", "SalDiffRptSchemeAdvanceInfoSaveValidator_0",
                        "swc-hsas-opplugin", new Object[0]));
            }
        }
    }
}
