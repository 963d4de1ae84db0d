/*
 * Marks special additional deduction declaration records as completed by writing "1" into
 * dclstatus and saving them inside the operation transaction. onPreparePropertys loads the fields,
 * onAddValidators adds the completion check, and beginOperationTransaction writes the status last.
 */
package kd.swc.hsas.opplugin.web.cntax.taxwithhold;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.swc.hsas.opplugin.validator.cntax.taxwithhold.TaxWithholdDclCompleteValidator;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.opplugin.web.SWCDataBaseOp;

/**
 * 个人所得税专项附加扣除申报-完成提交
 */
public class TaxWithholdDcelCompleteOP extends SWCDataBaseOp {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs args) {
        List<String> fieldKeys = args.getFieldKeys();
        // dclstatus must be loaded because beginOperationTransaction overwrites it, and the
        // employee number and name are loaded so they are present on the entities during
        // validation.
        fieldKeys.add("dclstatus");
        fieldKeys.add("employee.empnumber");
        fieldKeys.add("employee.name");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs args) {
        // Keeps the validators registered by SWCDataBaseOp and adds the completion check after
        // them.
        super.onAddValidators(args);
        args.addValidator(new TaxWithholdDclCompleteValidator());
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs args) {
        DynamicObject[] dataEntities = args.getDataEntities();
        for (DynamicObject dataEntity : dataEntities) {
            dataEntity.set("dclstatus", "1");
        }
        // The entities are saved to hsas_taxwithholddcl from inside the transaction hook, so the
        // new status is written as part of this operation.
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_taxwithholddcl");
        helper.save(dataEntities);
    }
}
