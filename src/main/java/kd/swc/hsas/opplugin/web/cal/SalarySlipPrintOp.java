/*
 * Print operation for salary slips that loads calstatus and registers SalarySlipPrintValidator
 * after the base validators, so the validator can read each row's calculation status.
 */
package kd.swc.hsas.opplugin.web.cal;

import java.util.List;

import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.swc.hsas.opplugin.validator.cal.SalarySlipPrintValidator;
import kd.swc.hsbp.opplugin.web.SWCDataBaseOp;

public final class SalarySlipPrintOp extends SWCDataBaseOp {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("calstatus");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        // 添加操作校验器
        e.addValidator(new SalarySlipPrintValidator());
    }
}
