/*
 * Saves proration events. It loads the salary file, date, generation rule, change reason, type,
 * salary item and both status fields so that ProrationEventSaveValidators can check them. No base
 * validators are added and no data is changed here.
 */
package kd.swc.hsas.opplugin.web.prorationevent;

import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.swc.hsas.opplugin.validator.prorationevent.ProrationEventSaveValidators;
import kd.swc.hsbp.opplugin.web.SWCDataBaseOp;

public final class ProrationEventSaveOp extends SWCDataBaseOp {


    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {

        e.getFieldKeys().add("salaryfile");
        e.getFieldKeys().add("prorationdate");
        e.getFieldKeys().add("prorationgenrule");
        e.getFieldKeys().add("changereason");
        e.getFieldKeys().add("prorationtype");
        e.getFieldKeys().add("salaryitem");
        e.getFieldKeys().add("referencestatus");
        e.getFieldKeys().add("eventstatus");

    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs args) {
        args.addValidator(new ProrationEventSaveValidators());
    }


}
