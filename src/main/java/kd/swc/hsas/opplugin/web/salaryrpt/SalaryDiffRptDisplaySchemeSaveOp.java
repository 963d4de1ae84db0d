/*
 * Save operation for the salary difference report display scheme. It makes sure the "advanceinfo"
 * field is loaded onto the entities and registers SalDiffRptSchemeAdvanceInfoSaveValidator, which
 * runs against that field before the save.
 */
package kd.swc.hsas.opplugin.web.salaryrpt;

import java.util.List;

import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.swc.hsas.opplugin.validator.salaryrpt.SalDiffRptSchemeAdvanceInfoSaveValidator;
import kd.swc.hsbp.opplugin.web.SWCDataBaseOp;

/**
 * 薪酬差异报表展示方案保存操作插件
 */
public final class SalaryDiffRptDisplaySchemeSaveOp extends SWCDataBaseOp {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("advanceinfo");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new SalDiffRptSchemeAdvanceInfoSaveValidator());
    }
}
