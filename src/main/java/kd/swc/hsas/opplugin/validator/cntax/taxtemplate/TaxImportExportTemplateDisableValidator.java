/*
 * Refuses to disable import/export templates that are default, or that the helper reports as a
 * user's tax default. The ids go to TaxImportExportTemplateHelper in one call. One pass over the
 * batch then fills two independent lists, and each non-empty list is turned into per-record
 * errors.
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
 * 个税导入导出方案-禁用
 *
 */
public class TaxImportExportTemplateDisableValidator extends AbstractValidator {

	@Override
	public void validate() {
		ExtendedDataEntity[] dataEntities = getDataEntities();
		List<Long> templateIds = Arrays.stream(dataEntities).map(dataEntity1 -> {
			DynamicObject dataEntity = dataEntity1.getDataEntity();
			return dataEntity.getLong("id");
		}).collect(Collectors.toList());
		// One lookup covers the whole batch instead of one query per record. The result may be
		// null, which the loop below handles.
		Set<Long> userTaxDefaultTemplateIds = TaxImportExportTemplateHelper.getUserTaxDefaultTemplateById(templateIds);
		List<ExtendedDataEntity> list = new ArrayList<ExtendedDataEntity>();
		List<ExtendedDataEntity> userTaxDefaultTemplate = new ArrayList<>();
		for (ExtendedDataEntity dataEntity : dataEntities) {
			DynamicObject dy = dataEntity.getDataEntity();
			String defaultTemplate = dy.getString("defaulttemplate");
			// A record with defaulttemplate "1" that is also in the helper's set lands in both
			// lists and gets both messages.
			if(SWCStringUtils.equals(defaultTemplate,"1")){
				list.add(dataEntity);
			}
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
		userTaxDefaultTemplate.forEach(dataEntity -> {
			// These are plain, non-fatal errors; the text is the same for every record and names
			// none of them.
			addErrorMessage(dataEntity,
					ResManager.loadKDString("方案已使用，不允许禁用", "TaxImportExportTemplateDisableValidator_2", "swc-hsas-opplugin"));
		});
		
	}

	private void setDefaultErrorMsgs(ExtendedDataEntity[] dataEntities, List<ExtendedDataEntity> list) {
		list.forEach(dataEntity -> {
			addErrorMessage(dataEntity,
					ResManager.loadKDString("默认方案不允许禁用。", "TaxImportExportTemplateDisableValidator_0", "swc-hsas-opplugin"));
		});
		
	}

}
