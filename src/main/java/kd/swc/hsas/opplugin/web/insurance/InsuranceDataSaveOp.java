/*
 * Registers the id, number and name of the siitem reference and the insuranceitem field for
 * loading, and adds InsuranceDataSetDefaultValueValidator to the operation's validators.
 */
package kd.swc.hsas.opplugin.web.insurance;

import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.validate.ValidatePriority;
import kd.swc.hsas.opplugin.validator.insurance.InsuranceDataSetDefaultValueValidator;
import kd.swc.hsbp.opplugin.web.SWCDataBaseOp;

/**
 * 参保信息新增/修改插件
 *
 */
public final class InsuranceDataSaveOp extends SWCDataBaseOp {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        e.getFieldKeys().add("siitem.id");
        e.getFieldKeys().add("siitem.number");
        e.getFieldKeys().add("siitem.name");
        e.getFieldKeys().add("siitem.name");
        e.getFieldKeys().add("insuranceitem");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs addValidatorsEventArgs) {
        InsuranceDataSetDefaultValueValidator insuranceDataSetDefaultValueValidator = new InsuranceDataSetDefaultValueValidator();
        // Priority First places this validator ahead of the other validators registered for the
        // operation.
        insuranceDataSetDefaultValueValidator.setValidatePriority(ValidatePriority.First);
        addValidatorsEventArgs.addValidator(insuranceDataSetDefaultValueValidator);
    }
}
