/*
 * Validates and saves payment method settings. A request counts as an import when the operation
 * options carry an importtype variable, and it then gets an extra import-data validator before the
 * general one. Before the transaction, the ismanuallymodify flag passed by the caller is copied
 * onto the record, and payrule is cleared when the flag is "true".
 */
package kd.swc.hsas.opplugin.web.file;

import kd.bos.dataentity.RefObject;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.swc.hsas.opplugin.validator.salaryfile.paysetting.PaySettingImportDataValidator;
import kd.swc.hsas.opplugin.validator.salaryfile.paysetting.PaySettingValidator;
import kd.swc.hsbp.opplugin.web.SWCDataBaseOp;

/**
 * 支付方式设置
 *
 */
public final class PaySettingOp extends SWCDataBaseOp {

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        //从导入、传参里看是否有该字段，如果有代表是从导入过来的
        if (getOption().getVariableValue("importtype", null) != null) {
            e.addValidator(new PaySettingImportDataValidator());
        }
        e.addValidator(new PaySettingValidator());
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        RefObject<String> modify = new RefObject();
        // tryGetVariableValue returns false when the caller did not pass ismanuallymodify, and the
        // record is then left untouched. Only the first entity of the batch receives the flag.
        if(operateOption.tryGetVariableValue("ismanuallymodify", modify)){
            //调用保存之前头上赋值
            e.getDataEntities()[0].set("ismanuallymodify",modify.getValue());
            //手工修改过支付金额（重新选择过支付方式），最近一次支付映射规则存放为空
            if ("true".equals(modify.getValue())) {
                e.getDataEntities()[0].set("payrule", null);
            }
        }
    }

}
