/*
 * Registers the salary calculation style validator for the save operation without calling super,
 * so no base validators are added here. The transaction hook is empty and leaves the data
 * unchanged.
 */
package kd.swc.hsas.opplugin.web.file;

import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.swc.hsas.opplugin.validator.file.SalaryCaculateStyleValidator;
import kd.swc.hsbp.opplugin.web.SWCDataBaseOp;

/**
 * 工资核算方式保存校验
 *
 */
public final class SalaryCaculateStyleSaveOp extends SWCDataBaseOp {

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new SalaryCaculateStyleValidator());
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs args) {
    }
}
