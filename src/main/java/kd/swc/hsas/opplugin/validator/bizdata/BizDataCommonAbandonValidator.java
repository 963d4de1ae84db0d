/*
 * Checks business data rows before they are abandoned. validate passes every row to
 * checkAbandonData, which first requires an operation reason of at most 800 characters from the
 * opreason option variable. It then gives a fatal error to each row whose status is not "C".
 * checkRejectData and checkUnAuditData hold similar rules for rejecting and for reversing an
 * audit, reading usagecount, billstatus and datasources from the same rows. Messages name each row
 * by its identifynumber.
 */
package kd.swc.hsas.opplugin.validator.bizdata;

import java.text.MessageFormat;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.opplugin.validator.SWCDataBaseValidator;

public class BizDataCommonAbandonValidator extends SWCDataBaseValidator {

	public static final Log log = LogFactory.getLog(BizDataCommonAbandonValidator.class);

	@Override
	public void validate() {
		ExtendedDataEntity[] dataEntities = getDataEntities();
		checkAbandonData(dataEntities);
	}

	/**
	 * 校验废弃数据是否合法
	 */
	private void checkAbandonData(ExtendedDataEntity[] dataEntities) {
		// opReason is one value for the whole batch, so the reason checks below give the same
		// outcome for every row.
		String opReason = this.getOption().getVariableValue("opreason");
		// 校验废弃原因
		for (ExtendedDataEntity extendedDataEntity : dataEntities) {
			DynamicObject dataEntity = extendedDataEntity.getDataEntity();
			// 标识编号
			String identifyNumber = dataEntity.getString("identifynumber");
			// The continue moves on to the next row, so every row gets this message and the
			// status loop below still runs. The length check behaves the same way.
			if (SWCStringUtils.isEmpty(opReason)) {
				this.addMessage(extendedDataEntity,
						ResManager.loadKDString("{0}：请填写废弃说明。", "BizDataValidator_48", "swc-hsas-opplugin",
								new Object[] { identifyNumber }));
				continue;
			}
			// The limit uses String.length, so 800 characters pass and 801 fail.
			if (opReason.length() > 800) {
				this.addMessage(extendedDataEntity,
						ResManager.loadKDString("{0}：废弃说明不能超过800字符。", "BizDataValidator_49", "swc-hsas-opplugin",
								new Object[] { identifyNumber }));
				continue;
			}
		}

		for (ExtendedDataEntity extendedDataEntity : dataEntities) {
			DynamicObject bizDataObj = extendedDataEntity.getDataEntity();
			String status = bizDataObj.getString("status");
			// Only status "C" passes; any other value, including null, gets the fatal error.
			if (SWCStringUtils.equals(status, "C")) {
				continue;
			}
			String bizDataCode = bizDataObj.getString("identifynumber");
			String errorMsg = ResManager.loadKDString("{0}：请选择数据状态为“可用”的数据。", "BizDataRecordAbandonValidator_1",
					"swc-hsas-opplugin");
			// The loaded text has a {0} placeholder, which MessageFormat fills here with
			// identifynumber.
			errorMsg = MessageFormat.format(errorMsg, bizDataCode);
			this.addFatalErrorMessage(extendedDataEntity, errorMsg);
		}
	}

	/**
	 * 驳回校验
	 */
	private void checkRejectData(ExtendedDataEntity[] dataEntities) {
		// The reason checks stop the method at the first failure. The row checks after them use
		// continue, so each row gets at most one of the usage, bill status and source messages,
		// tried in that order.
		String opReason = this.getOption().getVariableValue("opreason");
		// 校验驳回原因
		for (ExtendedDataEntity extendedDataEntity : dataEntities) {
			DynamicObject dataEntity = extendedDataEntity.getDataEntity();
			// 标识编号
			String identifyNumber = dataEntity.getString("identifynumber");
			if (SWCStringUtils.isEmpty(opReason)) {
				this.addMessage(extendedDataEntity, ResManager.loadKDString("{0}：请填写驳回说明。", "BizDataValidator_35",
						"swc-hsas-opplugin", new Object[] { identifyNumber }));
				return;
			}
			if (opReason.length() > 800) {
				this.addMessage(extendedDataEntity,
						ResManager.loadKDString("{0}：驳回说明不能超过800字符。", "BizDataValidator_36", "swc-hsas-opplugin",
								new Object[] { identifyNumber }));
				return;
			}
			// 使用次数
			int usagecount = dataEntity.getInt("usagecount");
			if (usagecount != 0) {
				this.addMessage(extendedDataEntity,
						ResManager.loadKDString("{0}：业务数据已被使用，驳回失败。", "BizDataValidator_41", "swc-hsas-opplugin",
								new Object[] { identifyNumber }));
				continue;
			}

			// 单据状态
			String billStatus = dataEntity.getString("billstatus");
			if (!SWCStringUtils.equals(billStatus, "C")) {
				this.addMessage(extendedDataEntity,
						ResManager.loadKDString("{0}：业务数据状态不为已审核，驳回失败。", "BizDataValidator_44", "swc-hsas-opplugin",
								new Object[] { identifyNumber }));
				continue;
			}

			// 数据来源
			String dataSources = dataEntity.getString("datasources");
			// Only datasources "3" passes. This is the last check, so no continue follows it.
			if (!SWCStringUtils.equals(dataSources, "3")) {
				this.addMessage(extendedDataEntity,
						ResManager.loadKDString("{0}：业务数据来源不为前端提报，驳回失败。", "BizDataValidator_47", "swc-hsas-opplugin",
								new Object[] { identifyNumber }));
			}
		}
	}

	/**
	 * 反审核校验
	 */
	private void checkUnAuditData(ExtendedDataEntity[] dataEntities) {
		// Unlike the reject checks, the three conditions here are independent, so one row can
		// collect up to three fatal errors. For example, datasources "3", usagecount 1 and
		// billstatus "E" trigger all three.
		for (ExtendedDataEntity extendedDataEntity : dataEntities) {
			DynamicObject dataEntity = extendedDataEntity.getDataEntity();

			String errorMsg;
			// 校验数据内容
			String employeeName = dataEntity.getString("salaryfile.employee.name");
			String bizItemName = dataEntity.getString("bizitem.name");
			// 数据来源
			String dataSources = dataEntity.getString("datasources");
			String bizDataCode = dataEntity.getString("identifynumber");
			// Sources "2" and "3" are refused; any other value, including null, passes this check.
			if (SWCStringUtils.equals("2", dataSources) || SWCStringUtils.equals("3", dataSources)) {
				errorMsg = ResManager.loadKDString("{0}：仅可对数据来源为“手工新增”且为“已审核”状态的数据进行反审核。", "BizDataValidator_42",
						"swc-hsas-opplugin");
				errorMsg = MessageFormat.format(errorMsg, bizDataCode);
				this.addMessage(extendedDataEntity, errorMsg, ErrorLevel.FatalError);
			}

			// 使用次数
			int usageCount = dataEntity.getInt("usagecount");
			int noCountTimes = dataEntity.getInt("nocounttimes");
			// Either counter above zero blocks the row. This message names the employee and
			// business item rather than the identify number.
			if (usageCount > 0 || noCountTimes > 0) {
				errorMsg = ResManager.loadKDString("{0}的{1}的使用次数>=1（含非薪资发放消费），不能进行反审核。", "BizDataValidator_28",
						"swc-hsas-opplugin");
				errorMsg = MessageFormat.format(errorMsg, employeeName, bizItemName);
				this.addMessage(extendedDataEntity, errorMsg, ErrorLevel.FatalError);
			}

			// 单据状态
			String billstatus = dataEntity.getString("billstatus");
			if ("E".equals(billstatus)) {
				errorMsg = ResManager.loadKDString("{0}：仅可对数据来源为“手工新增”且为“已审核”状态的数据进行反审核。", "BizDataValidator_42",
						"swc-hsas-opplugin");
				errorMsg = MessageFormat.format(errorMsg, bizDataCode);
				this.addMessage(extendedDataEntity, errorMsg, ErrorLevel.FatalError);
			}
		}
	}

}
