/*
 * Abandons person-change records once the operation transaction ends. The selected records go to
 * PersonChangeServiceHelper.abandonProrationEvent, and each record then gets status "0". Any
 * failure message that call reports for a record is written to its errormsg, and all records are
 * saved back to hsas_personchange. onPreparePropertys loads the fields these later steps read and
 * write, and PersonChangeAbandonValidator runs first.
 */
package kd.swc.hsas.opplugin.web.personchange;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.swc.hsas.business.personchange.PersonChangeServiceHelper;
import kd.swc.hsas.opplugin.validator.personchange.PersonChangeAbandonValidator;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.util.SWCArrayUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.opplugin.web.SWCDataBaseOp;

public final class PersonChangeAbandonOp extends SWCDataBaseOp {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {

        // status and errormsg have to be loaded here because endOperationTransaction sets both
        // before it calls update.
        List<String> fieldKeys = e.getFieldKeys();

        fieldKeys.add("number");
        fieldKeys.add("status");
        fieldKeys.add("errormsg");
        fieldKeys.add("salaryfile");

    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {

        // Keeps the validators that SWCDataBaseOp registers and adds the abandon check after them.
        super.onAddValidators(e);

        e.addValidator(new PersonChangeAbandonValidator());

    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs args) {

        DynamicObject[] dataEntities = args.getDataEntities();

        if (SWCArrayUtils.isEmpty(dataEntities)) {
            return;
        }

        List<Map<String, Object>> result = PersonChangeServiceHelper
            .abandonProrationEvent(Arrays.asList(dataEntities));
        // Only results whose code is not 200 are kept, keyed by the personChange id they report;
        // for example {personChange:7, code:500, message:"x"} becomes 7 -> "x". Two failures for
        // the same id would make toMap throw IllegalStateException.
        Map<Long, String> failMap = result.stream()
            .filter(item -> 200 != ((int) item.get("code")))
            .collect(Collectors.toMap(item -> (long) item.get("personChange"),
                item -> String.valueOf(item.get("message"))));

        for (DynamicObject data : dataEntities) {
            data.set("status", "0");

            String errorMsg = failMap.get(data.getLong("id"));
            // Records with no failure entry keep their current errormsg, and only a non-empty
            // message overwrites it.
            if (SWCStringUtils.isNotEmpty(errorMsg)) {
                data.set("errormsg", errorMsg);
            }
        }

        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_personchange");
        helper.update(dataEntities);
    }

}
