/*
 * Flags every selected withholding declaration record whose dclstatus is "1" with an error naming
 * the employee, so the operation this validator guards cannot proceed on it. validate returns
 * early on an empty selection and otherwise hands the whole batch to checkDeclareStatus.
 */
package kd.swc.hsas.opplugin.validator.cntax.taxwithhold;

import java.text.MessageFormat;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.swc.hsbp.common.util.SWCArrayUtils;
import kd.swc.hsbp.opplugin.validator.SWCDataBaseValidator;

/**
 * 个税-个税扣缴申报-标记申报完成校验器
 */
public class TaxWithholdDclCompleteValidator extends SWCDataBaseValidator {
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
        String message = ResManager.loadKDString("{0}{1}：只能标记申报状态为“未申报”的数据。",
                "TaxWithholdDclCompleteValidator_0", "swc-hsas-opplugin", new Object[0]);
        for (ExtendedDataEntity extendedDataEntity : extendedDataEntities) {
            DynamicObject dataEntity = extendedDataEntity.getDataEntity();
            // Only the exact string "1" is rejected; any other value, and a null status, pass.
            if ("1".equals(dataEntity.getString("dclstatus"))) {
                String errorMsg = message;
                // The template's {0} takes the employee number and {1} the name with no separator,
                // so number 1001 and name AB give "1001AB：…".
                errorMsg = MessageFormat.format(errorMsg, dataEntity.getString("employee.empnumber"), dataEntity.getString("employee.name"));
                addErrorMessage(extendedDataEntity, errorMsg);
            }
        }
    }
}
