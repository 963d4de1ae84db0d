/*
 * Refuses to delete import/export templates that are either flagged as default or returned by
 * TaxImportExportTemplateHelper as a user's tax default. validate collects all ids and asks the
 * helper once for the matching set. It then sorts the records into two lists in a single pass, and
 * each non-empty list gets its own error text.
 */
package kd.swc.hsas.opplugin.validator.cntax.taxtemplate;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.util.CollectionUtils;
import kd.swc.hsas.business.cntax.taxtemplate.TaxImportExportTemplateHelper;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * 个税导入导出方案-删除
 *
 */
public class TaxImportExportTemplateDeleteValidator extends AbstractValidator {

	@Override
	public void validate() {
		ExtendedDataEntity[] dataEntities = getDataEntities();
		List<Long> templateIds = Arrays.stream(dataEntities).map(dataEntity1 -> {
			DynamicObject dataEntity = dataEntity1.getDataEntity();
			return dataEntity.getLong("id");
		}).collect(Collectors.toList());
		Set<Long> userTaxDefaultTemplateIds = TaxImportExportTemplateHelper.getUserTaxDefaultTemplateById(templateIds);
		List<ExtendedDataEntity> list = new ArrayList<ExtendedDataEntity>();
		List<ExtendedDataEntity> userTaxDefaultTemplate = new ArrayList<>();
		for (ExtendedDataEntity dataEntity : dataEntities) {
			DynamicObject dy = dataEntity.getDataEntity();
			String defaultTemplate = dy.getString("defaulttemplate");
			if(SWCStringUtils.equals(defaultTemplate,"1")){
				list.add(dataEntity);
			}
			// The null check makes a null result from the helper count as no matches. The two
			// tests are independent, so one record can land in both lists and get both messages.
			if (userTaxDefaultTemplateIds != null && userTaxDefaultTemplateIds.contains(dy.getLong("id"))) {
				userTaxDefaultTemplate.add(dataEntity);
			}
		}
		if (!CollectionUtils.isEmpty(list)) {
			// 设置错误报文
			setDefaultErrorMsgs(dataEntities, list);
		}

		if (!CollectionUtils.isEmpty(userTaxDefaultTemplate)){
			setUserDefaultErrorMsgs(dataEntities,userTaxDefaultTemplate);
		}

	}

	private void setUserDefaultErrorMsgs(ExtendedDataEntity[] dataEntities, List<ExtendedDataEntity> userTaxDefaultTemplate) {
		// Each record gets a plain error rather than a fatal one, and the message carries no
		// record details.
		userTaxDefaultTemplate.forEach(dataEntity -> addErrorMessage(dataEntity,
				ResManager.loadKDString("方案已使用，不允许删除", "TaxImportExportTemplateDeleteValidator_2", "swc-hsas-opplugin")));

	}

	private void setDefaultErrorMsgs(ExtendedDataEntity[] dataEntities, List<ExtendedDataEntity> list) {
		list.forEach(dataEntity -> addErrorMessage(dataEntity,
				ResManager.loadKDString("默认方案不允许删除。", "TaxImportExportTemplateDeleteValidator_0", "swc-hsas-opplugin")));

	}

}
