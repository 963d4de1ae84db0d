/*
 * Refuses deletion of any selected withholding declaration record whose dclstatus is "1", adding
 * one error per such record with the employee's number and name. An empty selection returns before
 * any check, and every other record passes untouched.
 */
package kd.swc.hsas.opplugin.validator.cntax.taxwithhold;

import java.text.MessageFormat;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.swc.hsbp.common.util.SWCArrayUtils;
import kd.swc.hsbp.opplugin.validator.SWCDataBaseValidator;

/**
 * 个税-个税扣缴申报-删除校验器
 */
public class TaxWithholdDclDeleteValidator extends SWCDataBaseValidator {
    @Override
    public void validate() {
        ExtendedDataEntity[] extendedDataEntities = getDataEntities();
        if (SWCArrayUtils.isEmpty(extendedDataEntities)) {
            return;
        }

        // 报申报的数据禁止操作
        this.checkDeclareStatus(extendedDataEntities);
    }

    private void checkDeclareStatus(ExtendedDataEntity[] extendedDataEntities) {
        String message = ResManager.loadKDString("{0}{1}：只能删除报申报状态为“未申报”的数据。",
                "TaxWithholdDclDeleteValidator_0", "swc-hsas-opplugin", new Object[0]);
        for (ExtendedDataEntity extendedDataEntity : extendedDataEntities) {
            DynamicObject dataEntity = extendedDataEntity.getDataEntity();
            // The comparison is on the string value, so a null or unexpected status is never
            // rejected here.
            if ("1".equals(dataEntity.getString("dclstatus"))) {
                String errorMsg = message;
                // MessageFormat fills {0} with employee.empnumber and {1} with employee.name, so
                // number 2002 and name CD read "2002CD：…".
                errorMsg = MessageFormat.format(errorMsg, dataEntity.getString("employee.empnumber"), dataEntity.getString("employee.name"));
                addErrorMessage(extendedDataEntity, errorMsg);
            }
        }
    }
}
