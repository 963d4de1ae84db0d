/*
 * Guards deletion of special additional deduction declaration records by loading dclstatus and the
 * employee number and name, then adding the delete validator to the base validators. It writes no
 * data itself.
 */
package kd.swc.hsas.opplugin.web.cntax.taxwithhold;

import java.util.List;

import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.swc.hsas.opplugin.validator.cntax.taxwithhold.TaxWithholdDclDeleteValidator;
import kd.swc.hsbp.opplugin.web.SWCDataBaseOp;

/**
 * 个人所得税专项附加扣除申报-删除校验
 */
public class TaxWithholdDcelDeleteOP  extends SWCDataBaseOp {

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
        args.addValidator(new TaxWithholdDclDeleteValidator());
    }
}
