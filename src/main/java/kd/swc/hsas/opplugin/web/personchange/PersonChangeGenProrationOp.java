/*
 * Generates proration data from person-change records by registering
 * PersonChangeGenProrationValidator after the base validators. It also loads the fields the check
 * and the operation need, such as salary file, change reason, change date and generated status.
 */
package kd.swc.hsas.opplugin.web.personchange;

import java.util.List;

import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.swc.hsas.opplugin.validator.personchange.PersonChangeGenProrationValidator;
import kd.swc.hsbp.opplugin.web.SWCDataBaseOp;

public final class PersonChangeGenProrationOp extends SWCDataBaseOp {


    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {

        List<String> fieldKeys = e.getFieldKeys();

        fieldKeys.add("number");
        fieldKeys.add("status");
        // Only the ids of salaryfile and changereason are loaded, not the referenced objects
        // themselves.
        fieldKeys.add("salaryfile.id");
        fieldKeys.add("changereason.id");
        fieldKeys.add("changedate");
        fieldKeys.add("errormsg");
        fieldKeys.add("generatedstatus");

    }


    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {

        super.onAddValidators(e);

        e.addValidator(new PersonChangeGenProrationValidator());

    }

}
