/*
 * Loads isused and the employee name and number for the delete validator, then registers
 * TaxDeductDeleteValidator after the base class validators.
 */
package kd.swc.hsas.opplugin.web.cntax;

import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.swc.hsas.opplugin.validator.cntax.TaxDeductDeleteValidator;
import kd.swc.hsbp.opplugin.web.SWCDataBaseOp;

/**
 * @Description 专项附加扣除删除
 */
public class TaxDeductDeleteOp extends SWCDataBaseOp {
    @Override
    public void onPreparePropertys(final PreparePropertysEventArgs e) {
        e.getFieldKeys().add("isused");//是否计税使用
        e.getFieldKeys().add("employee.name");
        e.getFieldKeys().add("employee.empnumber");
    }

    @Override
    public void onAddValidators(final AddValidatorsEventArgs e) {
        // Calling super first keeps whatever validators the base class registers, ahead of this
        // one.
        super.onAddValidators(e);

        e.addValidator(new TaxDeductDeleteValidator());
    }
}
