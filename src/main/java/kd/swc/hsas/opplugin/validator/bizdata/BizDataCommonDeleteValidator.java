/*
 * Blocks deletion of business data rows that fail isEnableDelete, adding the same error message to
 * each such row. The isInterfaceDel option variable chooses between the full rule and a looser one
 * that ignores the data source.
 */
package kd.swc.hsas.opplugin.validator.bizdata;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.swc.hsbp.common.enums.BizDataNewStatusEnum;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.opplugin.validator.SWCDataBaseValidator;

/**
 * @Description 业务数据通用删除校验
 */
public class BizDataCommonDeleteValidator extends SWCDataBaseValidator {
	@Override
	public void validate() {
		this.getOperateKey();
		ExtendedDataEntity[] dataEntities = this.getDataEntities();
		Map<String, String> variables = this.getOption().getVariables();
		//是否接口删除
		String isInterfaceDel = variables.get("isInterfaceDel");
		for (ExtendedDataEntity dataEntity : dataEntities) {
			if(!this.isEnableDelete(dataEntity.getDataEntity(),isInterfaceDel)){
				String errorMsg = ResManager.loadKDString("仅支持“数据来源”为“手工新增”、“数据状态”为“可用”且未被使用的数据删除。", "BizDataCommonDeleteValidator_0", "swc-hsas-opplugin");
				this.addErrorMessage(dataEntity, errorMsg);
			}
		}
	}
	
	private boolean isEnableDelete(DynamicObject bizData,String isInterfaceDel) {
	    // A zero id marks a row that was never saved, and such a row may always be deleted.
	    if (bizData.getLong("id") == 0) {
	        return true;
        }
		String dataSources = bizData.getString("datasources");
		String status = bizData.getString("status");
		int usageCount = bizData.getInt("usagecount");
		// Only the exact text "true" selects the interface rule. A missing variable gives null and
		// falls through to the full rule, which also requires datasources "1"; both rules need an
		// available status and zero usage.
		if(SWCStringUtils.equals(isInterfaceDel, Boolean.TRUE.toString())) {
			return BizDataNewStatusEnum.AVAILABLE.getCode().equals(status) 
					&& usageCount == 0;
		}
		return "1".equals(dataSources) 
				&& BizDataNewStatusEnum.AVAILABLE.getCode().equals(status) 
				&& usageCount == 0;
	}
}
