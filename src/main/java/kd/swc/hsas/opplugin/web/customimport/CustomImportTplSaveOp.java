/*
 * Adds the custom import template save validator to the save operation. super.onAddValidators is
 * not called, so only this validator is registered here.
 */
package kd.swc.hsas.opplugin.web.customimport;

import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.swc.hsas.opplugin.validator.customimport.CustomImportTplSaveValidator;
import kd.swc.hsbp.opplugin.web.SWCDataBaseOp;

/**
 * 自定义导入模版保存
 */
public class CustomImportTplSaveOp extends SWCDataBaseOp {
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new CustomImportTplSaveValidator());
    }
}
