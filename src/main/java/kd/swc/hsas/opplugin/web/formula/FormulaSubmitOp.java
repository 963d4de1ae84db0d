/*
 * Submit operation for the same formula editing. It loads more fields than the save: the
 * expressions, the dependency fields and bsitemprop. It then registers two validators. The save
 * validator is added before the submit validator, so a submit carries every save check as well as
 * its own.
 */
package kd.swc.hsas.opplugin.web.formula;

import java.util.List;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.swc.hsas.opplugin.validator.formula.FormulaSaveValidator;
import kd.swc.hsas.opplugin.validator.formula.FormulaSubmitValidator;

/**
 * 薪酬核算项目-公式编辑-提交
 */
public final class FormulaSubmitOp extends AbstractOperationServicePlugIn {
    /**
     * 字段属性注入
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // Compared with FormulaSaveOp, this list adds originalexp, executeexp, uniquecodeexp, the
        // dependon* fields and bsitemprop. It leaves out number.
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("isdraft");
        fieldKeys.add("originalexp");
        fieldKeys.add("salaryitem");
        fieldKeys.add("usetype");
        fieldKeys.add("country");
        fieldKeys.add("areatype");
        fieldKeys.add("executeexp");
        fieldKeys.add("uniquecodeexp");
        fieldKeys.add("dependonfunc");
        fieldKeys.add("dependonsitem");
        fieldKeys.add("dependonbsitem");
        fieldKeys.add("dependonspitem");
        fieldKeys.add("dependondatagrade");
        fieldKeys.add("dependonacc");
        fieldKeys.add("dependonftitem");
        fieldKeys.add("bsitemprop");
        fieldKeys.add("boid");
        fieldKeys.add("showcode");
        fieldKeys.add("savelang");
    }

    @Override
    public void onAddValidators(final AddValidatorsEventArgs e) {
        // Validators from the base class are added first, then the two below in this order.
        super.onAddValidators(e);
        // 复用薪酬核算项目-公式编辑-保存操作中的校验
        e.addValidator(new FormulaSaveValidator());
        // 提交操作校验
        e.addValidator(new FormulaSubmitValidator());
    }

}
