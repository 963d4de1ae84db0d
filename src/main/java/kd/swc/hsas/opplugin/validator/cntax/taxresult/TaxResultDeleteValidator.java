/*
 * Rejects deletion of tax result records whose usestatus is "1". Each such record gets a plain,
 * non-fatal error with the employee number and name.
 */
package kd.swc.hsas.opplugin.validator.cntax.taxresult;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.swc.hsbp.opplugin.validator.SWCDataBaseValidator;

/**
 * 税务申报结果数据-删除
 */
public class TaxResultDeleteValidator extends SWCDataBaseValidator {

    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject taxResultDyn = dataEntity.getDataEntity();
            // This compares against the literal "1", so any other usestatus value, an empty one
            // included, passes.
            if (StringUtils.equals(taxResultDyn.getString("usestatus"), "1")) {
                this.addErrorMessage(dataEntity,
                    ResManager.loadKDString("{0}{1}：只能删除使用状态为“未使用”的数据。", "TaxResultDeleteValidator_0", "swc-hsas-opplugin",
                        taxResultDyn.getString("employee.empnumber"),
                        taxResultDyn.getString("employee.name")));
            }
        }
    }
}
