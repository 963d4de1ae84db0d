/*
 * Adds the disable validator for tax import and export templates and loads the template fields,
 * including the tax group and tax category ids, so they are present on the entities it checks.
 */
package kd.swc.hsas.opplugin.web.cntax.taxtemplate;

import java.util.List;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.swc.hsas.opplugin.validator.cntax.taxtemplate.TaxImportExportTemplateDisableValidator;

/**
 *  个税导入导出模板 - 禁用操作插件
 */
public final class TaxImportExportTemplateDisableOp extends AbstractOperationServicePlugIn {
	@Override
	public void onPreparePropertys(PreparePropertysEventArgs ex) {
		List<String> fieldKeys = ex.getFieldKeys();
        fieldKeys.add("name");
        fieldKeys.add("number");
        fieldKeys.add("templatetype");
        fieldKeys.add("scenetype");
        fieldKeys.add("scene");
        fieldKeys.add("taxcategory");
        fieldKeys.add("taxgroup");
        fieldKeys.add("defaulttemplate");
        // The nested ids are requested along with the reference fields so the id values are loaded
        // on the checked entities.
        fieldKeys.add("taxgroup.id");
        fieldKeys.add("taxcategory.id");
	}
	
	@Override
	public void onAddValidators(AddValidatorsEventArgs ex) {
		ex.addValidator(new TaxImportExportTemplateDisableValidator());
	}
}
