/*
 * Validates import/export templates on save only. validateSave first groups the default templates
 * of the batch's scenes through TaxImportExportTemplateHelper. For each record it then checks the
 * entry rows and checks that the record is not the scene's only default being turned off. The
 * entry checks pick import or export rules from templatetype and report at most one error per row,
 * with a 1-based row number.
 */
package kd.swc.hsas.opplugin.validator.cntax.taxtemplate;

import java.text.MessageFormat;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.orm.util.StringUtils;
import kd.swc.hsas.business.cntax.taxtemplate.TaxImportExportTemplateHelper;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * 个税导入导出方案-保存
 *
 */
public class TaxImportExportTemplateSaveValidator extends AbstractValidator {

	@Override
	public void validate() {
		String operateKey = this.getOperateKey();
		// Any other operation key bound to this validator returns with no checks.
		if(!"save".equals(operateKey)) {
			return;
		}
		ExtendedDataEntity[] dataEntities = getDataEntities();

		this.validateSave(dataEntities);
	}

	/**
	 * 保存操作校验
	 */
	private void validateSave(ExtendedDataEntity[] dataEntities){
		List<DynamicObject> list = Arrays.stream(dataEntities).map(ExtendedDataEntity::getDataEntity).collect(Collectors.toList());
		// The map is built once for the whole batch, so each record only needs a lookup by its
		// scene key.
		Map<String,List<DynamicObject>> taxTemplateBySceneMap = TaxImportExportTemplateHelper.getDefaultTaxTemplateByScene(list);
		for(ExtendedDataEntity dataEntity : dataEntities){
			//校验明细数据
			this.checkEntryData(dataEntity);
			//场景下唯一的默认方案不可取消默认设置。
			this.checkUniqueTemplateDefault(dataEntity, taxTemplateBySceneMap);
		}
	}

	/**
	 * 场景下唯一的默认方案不可取消默认设置。
	 */
	private void checkUniqueTemplateDefault(ExtendedDataEntity dataEntity, Map<String, List<DynamicObject>> taxTemplateBySceneMap) {
		DynamicObject templateDy = dataEntity.getDataEntity();
		List<DynamicObject> dynamicObjects = taxTemplateBySceneMap.get(TaxImportExportTemplateHelper.getSceneKey(templateDy));
		if(CollectionUtils.isEmpty(dynamicObjects)){
			return;
		}
		// Example: the scene list holds only template 100, and template 100 is being saved with
		// defaulttemplate no longer "1". The size is 1, the flag test passes and the ids match, so
		// the error fires. If the scene has two defaults, or its one default is another template,
		// the record passes.
		if(dynamicObjects.size() == 1 && !SWCStringUtils.equals("1",templateDy.getString("defaulttemplate")) && dynamicObjects.get(0).getLong("id") == templateDy.getLong("id")){
			String sceneName = TaxImportExportTemplateHelper.getTaxImportExportTemplateSceneName(templateDy);
			this.addErrorMessage(dataEntity, MessageFormat.format(ResManager.loadKDString("不允许将唯一的{0}默认方案调整成非默认。", "TaxImportExportTemplateSaveValidator_4", "swc-hsas-opplugin"), sceneName));
		}
	}

	/**
	 * 校验明细数据
	 * 个税导入导出字段不能为空
	 * 系统字段不能为空
	 */
	private void checkEntryData(ExtendedDataEntity dataEntity) {
		DynamicObject dyObj = dataEntity.getDataEntity();
		DynamicObjectCollection entryEntities = (DynamicObjectCollection)dyObj.get("entryentity");
		// A template with no entry rows gets one error and skips the row checks.
		if(CollectionUtils.isEmpty(entryEntities)){
			this.addErrorMessage(dataEntity,
					String.format(ResManager.loadKDString("请配置导入导出方案字段关系。", "TaxImportExportTemplateSaveValidator_0", "swc-hsas-opplugin")));
			return;
		}
		int index = 0;
		String tmplateType =dyObj.getString("templatetype");
		for(DynamicObject entry: entryEntities){
			index++;
			// templatetype "2" takes the export rules; every other value, an empty one included,
			// takes the import rules.
			if("2".equals(tmplateType)){
				//导出场景
				this.checkExportEntryData(dataEntity,entry,index);
			}else{
				this.checkImportEntryData(dataEntity,entry,index);
			}
		}
	}

	/**
	 * 个税导入导出字段、系统字段不能为空
	 */
	private void checkExportEntryData(ExtendedDataEntity dataEntity, DynamicObject dyObj, int index) {
		Object salaryItem =dyObj.get("salaryitem");
		String fieldKey =dyObj.getString("field");
		String exportField = dyObj.getString("exportfield");
		boolean isExport = dyObj.getBoolean("isexport");
		// The export field is required only when isexport is set, so a row that is not exported
		// may leave it empty. Each check returns after its error, so a row reports only one
		// problem.
		if(StringUtils.isEmpty(exportField) && isExport){
			this.addErrorMessage(dataEntity,
					MessageFormat.format(ResManager.loadKDString("第{0}行分录，导出到本地的字段不能为空。", "TaxImportExportTemplateSaveValidator_1", "swc-hsas-opplugin"),index));
			return;
		}
		if(null == salaryItem &&
				StringUtils.isEmpty(fieldKey)){
			this.addErrorMessage(dataEntity,
					MessageFormat.format(ResManager.loadKDString("第{0}行分录，对应的系统字段不能为空。", "TaxImportExportTemplateSaveValidator_2", "swc-hsas-opplugin"),index));
			return;
		}
	}

	/**
	 * 个税导入导出字段、系统字段不能为空
	 */
	private void checkImportEntryData(ExtendedDataEntity dataEntity, DynamicObject dyObj, int index) {
		Object trdTaxFieldItem = dyObj.get("trdtaxfield");
		Object salaryItem =dyObj.get("salaryitem");
		String fieldKey =dyObj.getString("field");
		String importField = dyObj.getString("importfield");
		if(StringUtils.isEmpty(importField)){
			this.addErrorMessage(dataEntity,
					MessageFormat.format(ResManager.loadKDString("第{0}行分录，从本地导入的字段不能为空。", "TaxImportExportTemplateSaveValidator_3", "swc-hsas-opplugin"),index));
			return;
		}
		// Import rows must map to at least one of trdtaxfield, field or salaryitem, while export
		// rows accept only field or salaryitem.
		if(null == trdTaxFieldItem &&
				StringUtils.isEmpty(fieldKey) &&
				null == salaryItem){
			this.addErrorMessage(dataEntity,
					MessageFormat.format(ResManager.loadKDString("第{0}行分录，对应的系统字段不能为空。", "TaxImportExportTemplateSaveValidator_2", "swc-hsas-opplugin"),index));
			return;
		}
	}
}
