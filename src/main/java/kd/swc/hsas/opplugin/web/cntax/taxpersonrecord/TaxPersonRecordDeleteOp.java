/*
 * Loads sendstatus and the employee number and name, then registers TaxPersonRecordDeleteValidator
 * after the base class validators, so its checks can stop the delete.
 */
package kd.swc.hsas.opplugin.web.cntax.taxpersonrecord;

import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.swc.hsas.opplugin.validator.cntax.taxpersonrecord.TaxPersonRecordDeleteValidator;
import kd.swc.hsbp.opplugin.web.SWCDataBaseOp;

/**
 * @Description:删除人员信息
 */
public class TaxPersonRecordDeleteOp extends SWCDataBaseOp {
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        e.getFieldKeys().add("sendstatus");
        e.getFieldKeys().add("employee.empnumber");
        e.getFieldKeys().add("employee.name");
    }
    @Override
    public void onAddValidators(final AddValidatorsEventArgs e) {
        // Calling super keeps any base class validators, which are added before this one.
        super.onAddValidators(e);
        e.addValidator(new TaxPersonRecordDeleteValidator());
    }
}
