/*
 * On submit, checks data grade records with DataGradeSubmitValidator and then rewrites uniquecode
 * from number as the save operation does, so the code matches the number held at submit time.
 * super.onAddValidators is not called, so the submit validator is the only one added here.
 */
package kd.swc.hsas.opplugin.web.datagrade;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.opplugin.web.SWCDataBaseOp;

/**
 * 单据提交operation
 */
public final class DataGradeSubmitOp extends SWCDataBaseOp {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // The dataentry entry is loaded with number and uniquecode so the entry rows are available
        // during submit validation.
        e.getFieldKeys().add("dataentry");
        e.getFieldKeys().add("number");
        e.getFieldKeys().add("uniquecode");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new DataGradeSubmitValidator());
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs event) {
        DynamicObject[] dataEntities = event.getDataEntities();
        // An empty selection returns at once. Otherwise each non-empty number N yields the
        // uniquecode BR_N, so 005 becomes BR_005.
        if (dataEntities.length <= 0) {
            return;
        }
        for (DynamicObject dataObj : dataEntities) {
            String number = dataObj.getString("number");
            if (!SWCStringUtils.isEmpty(number)) {
                dataObj.set("uniquecode", "BR_" + number);
            }
        }
    }
}
