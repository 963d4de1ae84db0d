/*
 * Unlocks pay details by clearing their lock fields, svcdaemoninst, lockuuid and operate, and
 * saving them to hsas_paydetail before the operation transaction runs. PayDetailUnlockValidator
 * decides which details get this far.
 */
package kd.swc.hsas.opplugin.web.resendpaydetail;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.swc.hsas.opplugin.validator.resendpaydetail.PayDetailUnlockValidator;
import kd.swc.hsbp.opplugin.web.SWCDataBaseOp;

public final class PayDetailUnlockOp extends SWCDataBaseOp {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> fieldKeys = e.getFieldKeys();
        // All three lock fields must be loaded because each one is cleared and saved.
        fieldKeys.add("svcdaemoninst");
        fieldKeys.add("lockuuid");
        fieldKeys.add("operate");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new PayDetailUnlockValidator());
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs args) {
        DynamicObject[] payDetailDyns = args.getDataEntities();
        for (DynamicObject payDetail : payDetailDyns) {
            payDetail.set("svcdaemoninst", null);
            payDetail.set("lockuuid", null);
            payDetail.set("operate", null);
        }
        // The cleared values are written here by an explicit save rather than left to a later
        // step.
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hsas_paydetail");
        serviceHelper.save(payDetailDyns);
    }
}
