/*
 * Save operation for a pay-setting change-history record. It registers PaySettingValidator, and
 * before the save transaction it copies the caller's "ismanuallymodify" option variable onto the
 * record being saved.
 */
package kd.swc.hsas.opplugin.web.salaryfile;

import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.swc.hsas.opplugin.validator.salaryfile.paysetting.PaySettingValidator;

/**
 * Description: 工资档案-变更历史-发放设置-保存
 * 
 */

public final class PaySettingHisModifyAfterSaveOp extends AbstractOperationServicePlugIn {


    @Override
    public void onAddValidators(AddValidatorsEventArgs args) {
        args.addValidator(new PaySettingValidator());
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs args) {

        RefObject<String> modify = new RefObject<String>();
        // The flag is written only when the caller put the variable in the operation options;
        // otherwise the entity keeps its stored value. Only the first data entity gets the value,
        // so in a multi-row save the other rows are left untouched.
        if (operateOption.tryGetVariableValue("ismanuallymodify", modify)) {
            args.getDataEntities()[0].set("ismanuallymodify", modify.getValue());
        }

    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
        DynamicObject[] objs = e.getDataEntities();
        if (objs == null) {
            return;
        }
    }
}
