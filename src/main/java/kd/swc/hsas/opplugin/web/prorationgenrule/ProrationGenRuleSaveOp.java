/*
 * Saves proration generation rules, keeping the fields and validators the base class adds and
 * adding entryentity and ProrationGenRuleValidator on top.
 */
package kd.swc.hsas.opplugin.web.prorationgenrule;

import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.swc.hsas.opplugin.validator.prorationgenrule.ProrationGenRuleValidator;
import kd.swc.hsbp.opplugin.web.SWCDataBaseOp;

public final class ProrationGenRuleSaveOp extends SWCDataBaseOp {


    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // entryentity is added so the validator can read it alongside the base fields.
        e.getFieldKeys().add("entryentity");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {

        super.onAddValidators(e);

        e.addValidator(new ProrationGenRuleValidator());

    }

}
