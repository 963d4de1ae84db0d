/*
 * Save operation for formula editing of payroll calculation items. It adds the formula fields to
 * the loaded properties and registers FormulaSaveValidator as its check.
 */
package kd.swc.hsas.opplugin.web.formula;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.swc.hsas.opplugin.validator.formula.FormulaSaveValidator;

/**
 * 薪酬核算项目-公式编辑-保存
 */
public final class FormulaSaveOp extends AbstractOperationServicePlugIn {
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        e.getFieldKeys().add("isdraft");
        e.getFieldKeys().add("number");
        e.getFieldKeys().add("areatype");
        e.getFieldKeys().add("country");
        e.getFieldKeys().add("salaryitem");
        e.getFieldKeys().add("boid");
        e.getFieldKeys().add("usetype");
        e.getFieldKeys().add("showcode");
        e.getFieldKeys().add("savelang");
    }

    @Override
    public void onAddValidators(final AddValidatorsEventArgs e) {
        // There is no super call, so this is the only validator this class adds. FormulaSubmitOp
        // reuses the same validator.
        e.addValidator(new FormulaSaveValidator());
    }
}
