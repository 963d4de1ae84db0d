/*
 * Rejects every record whose "usestatus" is not "0", adding one fatal error per offending record
 * that names the employee and the social insurance period number. Records with status "0" pass
 * without change.
 */
package kd.swc.hsas.opplugin.validator.insurance;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.opplugin.validator.SWCDataBaseValidator;

/**
 * 社保操作，
 * @Description:数据调整状态校验器
 */
public class InsuranceDataChangeValidator extends SWCDataBaseValidator {

    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        for(ExtendedDataEntity dataEntity : dataEntities){
            DynamicObject obj = dataEntity.getDataEntity();
            String usestatus = obj.getString("usestatus");
            // Only an exact "0" passes. Each failing record gets its own message, and the loop
            // goes on to check the rest.
            if(!SWCStringUtils.equals(usestatus,"0")) {
                this.addFatalErrorMessage(dataEntity, ResManager.loadKDString("{0}（{1}）：仅可调整状态为“未使用”的社保数据。",
                        "InsuranceDataChangeValidator_0", "swc-hsas-opplugin",
                        obj.getString("employee.name"),
                        obj.getString("sinsurperiodnumber")));
            }
        }
    }
}
