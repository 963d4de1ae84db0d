/*
 * Runs the bank account modification for bills that pass ModifyBillPayDetailUpdateValidator.
 * onPreparePropertys loads the bill status, the update status and each entry's original and
 * replacement bank card and pay detail. The validator is registered so that the bills it rejects
 * do not reach the transaction. beginOperationTransaction hands the remaining bills to
 * BankAccountModifyServiceHelper.bankAccountModify inside the transaction.
 */
package kd.swc.hsas.opplugin.web.bankaccountmodifybill;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.swc.hsas.business.service.BankAccountModifyServiceHelper;
import kd.swc.hsas.opplugin.validator.bankaccountmodifybill.ModifyBillPayDetailUpdateValidator;

public final class ModifyBillPayDetailUpdateOp extends AbstractOperationServicePlugIn {
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("billno");
        fieldKeys.add("billstatus");
        fieldKeys.add("updatestatus");
        fieldKeys.add("entryentity.paydetail");
        fieldKeys.add("entryentity.modifyperbankcard");
        fieldKeys.add("entryentity.modifypaydetail");
    }

    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new ModifyBillPayDetailUpdateValidator());
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        DynamicObject[] dataEntities = e.getDataEntities();
        BankAccountModifyServiceHelper.bankAccountModify(dataEntities);
    }
}
