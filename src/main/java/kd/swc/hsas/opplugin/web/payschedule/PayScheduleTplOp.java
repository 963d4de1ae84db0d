/*
 * Adds PayScheduleTplValidator after the base validators and loads enable and status for it.
 */
package kd.swc.hsas.opplugin.web.payschedule;

import java.util.List;

import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.swc.hsas.opplugin.validator.payschedule.PayScheduleTplValidator;
import kd.swc.hsbp.opplugin.web.SWCDataBaseOp;

public final class PayScheduleTplOp extends SWCDataBaseOp {
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("enable");
        fieldKeys.add("status");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new PayScheduleTplValidator());
    }
}
