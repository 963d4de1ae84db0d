/*
 * Blocks deletion of deduction records already marked as used. Each record in the batch is checked
 * on its own, and any record whose isused value is "1" gets a fatal error naming the employee.
 */
package kd.swc.hsas.opplugin.validator.cntax;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.opplugin.validator.SWCDataBaseValidator;

public class TaxDeductDeleteValidator extends SWCDataBaseValidator {

    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject obj = dataEntity.getDataEntity();
            String isUsed = obj.getString("isused");
            // The comparison is against the string "1", so any other value lets the record
            // through. The employee number and name are passed as the message arguments.
            if (SWCStringUtils.equals("1",isUsed)){
                this.addFatalErrorMessage(dataEntity,
                        ResManager.loadKDString("{0}{1}：数据已被使用，不允许删除。", "",
                                "", obj.getString("employee.empnumber"),obj.getString("employee.name")));
            }
        }
    }
}
