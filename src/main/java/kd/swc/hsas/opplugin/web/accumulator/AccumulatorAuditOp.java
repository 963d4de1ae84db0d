/*
 * Runs when accumulator records are audited: it asks the platform to load the operator, the
 * percent settings and both entry grids with their member dates, codes and items, so these are
 * present on the records passed to AccumulatorAuditValidator, which it registers. Just before the
 * transaction it marks each record as enabled. Field loading comes first, then validation, then
 * the enabling step.
 */
package kd.swc.hsas.opplugin.web.accumulator;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.swc.hsas.opplugin.validator.accumulator.AccumulatorAuditValidator;
import kd.swc.hsbp.opplugin.web.SWCDataBaseOp;

public final class AccumulatorAuditOp extends SWCDataBaseOp {
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("operator");
        fieldKeys.add("accpercenttype");
        fieldKeys.add("percentfixval");
        fieldKeys.add("accdimitementry");
        fieldKeys.add("accdimitementry.dimitemtype");
        fieldKeys.add("accmemberentry");
        fieldKeys.add("accmemberentry.accmemenddate");
        fieldKeys.add("accmemberentry.memuniquecode");
        fieldKeys.add("accmemberentry.membertype");
        fieldKeys.add("accmemberentry.accmemstartdate");
        fieldKeys.add("accmemberentry.salaryitem");
        fieldKeys.add("accmemberentry.bizitem");
    }
    @Override
    public void onAddValidators(AddValidatorsEventArgs args) {
        AccumulatorAuditValidator accumulatorAuditValidator = new AccumulatorAuditValidator();
        args.addValidator(accumulatorAuditValidator);
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs args) {
        DynamicObject[] dataEntities = args.getDataEntities();
        String operationKey = args.getOperationKey();
        // Enabling happens only for the operation key audit, and any other key bound to this
        // plugin leaves the records unchanged. The flag is written as the string 1, not as a
        // boolean.
        if ("audit".equals(operationKey)) {
            for (DynamicObject dataEntity : dataEntities) {
                dataEntity.set("enable", "1");
            }
        }
    }



}
