/*
 * Keeps at most one default template per scene when templates are saved, after the save validator
 * runs. Inside the transaction, the saved templates are matched by scene key against the default
 * templates from TaxImportExportTemplateHelper. A saved template with no match becomes the
 * default. A saved default retires each other default in its scene: a preset record is disabled,
 * and any other record loses its default flag. All changed records go out in one batch update.
 */
package kd.swc.hsas.opplugin.web.cntax.taxtemplate;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.orm.util.CollectionUtils;
import kd.swc.hsas.business.cntax.taxtemplate.TaxImportExportTemplateHelper;
import kd.swc.hsas.opplugin.validator.cntax.taxtemplate.TaxImportExportTemplateSaveValidator;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 *  个税导入导出模板 - 保存操作插件
 */
public final class TaxImportExportTemplateSaveOp extends AbstractOperationServicePlugIn {
	
	@Override
	public void onAddValidators(AddValidatorsEventArgs ex) {
		ex.addValidator(new TaxImportExportTemplateSaveValidator());
	}
	
	
	@Override
	public void beginOperationTransaction(BeginOperationTransactionArgs ex) {
		super.beginOperationTransaction(ex);
		// 同步缺省的模板
		syncDefaultTemplate(ex.getDataEntities());
	}
	
	/**
	 * 同步缺省的模板
	 *
	 * @param dataEntities 本次保存的模板
	 */
	private void syncDefaultTemplate(DynamicObject[] dataEntities) {
		// Only templates already marked default are fetched here, unlike the enable plug-in, which
		// fetches every template in the scene.
		Map<String, List<DynamicObject>> taxTemplateBySceneMap = TaxImportExportTemplateHelper
				.getDefaultTaxTemplateByScene(Lists.newArrayList(dataEntities));
		List<DynamicObject> updateTemplateArr = new ArrayList<>(10);
		for (DynamicObject dataEntity : dataEntities) {
			List<DynamicObject> dynamicObjects = taxTemplateBySceneMap.get(TaxImportExportTemplateHelper.getSceneKey(dataEntity));
			// No default yet in this scene, so the saved template takes the role.
			if (CollectionUtils.isEmpty(dynamicObjects)) {
				dataEntity.set("defaulttemplate", "1");
				continue;
			}
			for (DynamicObject dynamicObject : dynamicObjects) {
				if (dynamicObject.getLong("id") != dataEntity.getLong("id")) {
					// 其它的模板的缺省标志改为非缺省
					if (SWCStringUtils.equals("1", dataEntity.getString("defaulttemplate")) &&
							SWCStringUtils.equals("1", dynamicObject.getString("defaulttemplate"))) {
						// Example: saving T as default where preset P and user template Q are both
						// defaults sets P's enable to "0" while P keeps its default flag, and sets
						// Q's defaulttemplate to "2".
						if (dynamicObject.getBoolean("issyspreset")) {
							// 系统预置数据改为禁用
							dynamicObject.set("enable", "0");
						} else {
							dynamicObject.set("defaulttemplate", "2");
						}
						updateTemplateArr.add(dynamicObject);
					}
				}
			}
			
		}
		// The update is skipped when no other template changed.
		if (CollectionUtils.isEmpty(updateTemplateArr)) {
			return;
		}
		SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_taxtemplate");
		helper.update(updateTemplateArr.toArray(new DynamicObject[0]));
	}
}
