/*
 * When templates are enabled, keeps at most one default template per scene. Inside the
 * transaction, and after the parent handler runs, the enabled templates are grouped by scene key
 * through TaxImportExportTemplateHelper. A template with no others in its scene becomes the
 * default. An enabled default clears the default flag on every other default in its scene, and
 * those records are written in one batch update.
 */
package kd.swc.hsas.opplugin.web.cntax.taxtemplate;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.orm.util.CollectionUtils;
import kd.swc.hsas.business.cntax.taxtemplate.TaxImportExportTemplateHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 *  个税导入导出模板 - 启用操作插件
 */
public final class TaxImportExportTemplateEnableOp extends AbstractOperationServicePlugIn {
	/**
	 * Loads the scene and default fields that syncDefaultTemplate and the helper's scene lookup
	 * read.
	 */
	@Override
	public void onPreparePropertys(PreparePropertysEventArgs ex) {
		List<String> fieldKeys = ex.getFieldKeys();
        fieldKeys.add("templatetype");
        fieldKeys.add("scenetype");
        fieldKeys.add("scene");
        fieldKeys.add("taxcategory");
        fieldKeys.add("taxgroup");
        fieldKeys.add("defaulttemplate");
        fieldKeys.add("taxgroup.id");
        fieldKeys.add("taxcategory.id");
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
	 * @param dataEntities 本次操作的模板
	 */
	private void syncDefaultTemplate(DynamicObject[] dataEntities) {
		Map<String, List<DynamicObject>> taxTemplateBySceneMap = TaxImportExportTemplateHelper
				.getTaxTemplateByScene(Lists.newArrayList(dataEntities));
		List<DynamicObject> updateTemplateArr = new ArrayList<>(10);
		for (DynamicObject dataEntity : dataEntities) {
			List<DynamicObject> dynamicObjects = taxTemplateBySceneMap.get(TaxImportExportTemplateHelper.getSceneKey(dataEntity));
			// An empty or missing group makes this template the default, set on the entity being
			// enabled rather than through the batch update.
			if (CollectionUtils.isEmpty(dynamicObjects)) {
				dataEntity.set("defaulttemplate", "1");
				continue;
			}
			for (DynamicObject dynamicObject : dynamicObjects) {
				// Ids are compared so the template never demotes itself when it appears in its own
				// scene group.
				if (dynamicObject.getLong("id") != dataEntity.getLong("id")) {
					// 其它的模板的缺省标志改为非缺省
					if (SWCStringUtils.equals("1", dataEntity.getString("defaulttemplate")) &&
							SWCStringUtils.equals("1", dynamicObject.getString("defaulttemplate"))) {
						dynamicObject.set("defaulttemplate", "2");
						updateTemplateArr.add(dynamicObject);
					}
				}
			}
			
		}
		// The update is skipped when no other template was demoted.
		if (CollectionUtils.isEmpty(updateTemplateArr)) {
			return;
		}
		SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_taxtemplate");
		helper.update(updateTemplateArr.toArray(new DynamicObject[0]));
	}
	
}
