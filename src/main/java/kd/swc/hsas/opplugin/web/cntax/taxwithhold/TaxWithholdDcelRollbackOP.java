/*
 * Withdraws special additional deduction declaration records by writing "0" into dclstatus and
 * saving them in the operation transaction. The completion operation writes "1" into the same
 * field. The same three fields are loaded so the rollback validator can read the status and
 * employee details.
 */
package kd.swc.hsas.opplugin.web.cntax.taxwithhold;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.swc.hsas.opplugin.validator.cntax.taxwithhold.TaxWithholdDclRollbackValidator;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.opplugin.web.SWCDataBaseOp;

/**
 * 个人所得税专项附加扣除申报-撤回
 */
public class TaxWithholdDcelRollbackOP  extends SWCDataBaseOp {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs args) {
        List<String> fieldKeys = args.getFieldKeys();
        fieldKeys.add("dclstatus");
        fieldKeys.add("employee.empnumber");
        fieldKeys.add("employee.name");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs args) {
        super.onAddValidators(args);
        args.addValidator(new TaxWithholdDclRollbackValidator());
    }

    /**
     * Every entity passed in is set to "0" without checking its current value here, so any status
     * precondition has to be enforced by the validators added above.
     */
    public void beginOperationTransaction(BeginOperationTransactionArgs args) {
        DynamicObject[] dataEntities = args.getDataEntities();
        for (DynamicObject dataEntity : dataEntities) {
            dataEntity.set("dclstatus", "0");
        }
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_taxwithholddcl");
        helper.save(dataEntities);
    }

}
