/*
 * Refuses to roll back any selected withholding declaration record whose dclstatus is "0", the
 * reverse of the test used by the complete and delete validators. Each offending record gets its
 * own error carrying the employee number and name. An empty selection returns at once.
 */
package kd.swc.hsas.opplugin.validator.cntax.taxwithhold;

import java.text.MessageFormat;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.swc.hsbp.common.util.SWCArrayUtils;
import kd.swc.hsbp.opplugin.validator.SWCDataBaseValidator;

/**
 * 个税-个税扣缴申报-撤销申报校验器
 */
public class TaxWithholdDclRollbackValidator extends SWCDataBaseValidator {
    @Override
    public void validate() {
        ExtendedDataEntity[] extendedDataEntities = getDataEntities();
        if (SWCArrayUtils.isEmpty(extendedDataEntities)) {
            return;
        }

        // 未报申报的数据禁止操作
        this.checkDeclareStatus(extendedDataEntities);
    }

    private void checkDeclareStatus(ExtendedDataEntity[] extendedDataEntities) {
        String message = ResManager.loadKDString("{0}{1}：只能撤销申报状态为“已申报”的数据。",
                "TaxWithholdDclRollbackValidator_0", "swc-hsas-opplugin", new Object[0]);
        for (ExtendedDataEntity extendedDataEntity : extendedDataEntities) {
            DynamicObject dataEntity = extendedDataEntity.getDataEntity();
            // Only the exact string "0" is rejected; "1", any other value and a null status all
            // pass this check.
            if ("0".equals(dataEntity.getString("dclstatus"))) {
                String errorMsg = message;
                // With number 3003 and name EF the message starts "3003EF：", since {0} and {1} sit
                // side by side.
                errorMsg = MessageFormat.format(errorMsg, dataEntity.getString("employee.empnumber"), dataEntity.getString("employee.name"));
                addErrorMessage(extendedDataEntity, errorMsg);
            }
        }
    }
}
