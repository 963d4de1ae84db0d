/*
 * Rejects salary calculation rule records whose entries do not cover both calculation blocks.
 * validate acts only for save, submit, confirmchange and enable, and skips drafts when a "save"
 * option variable is present. Each remaining record goes to validateSalaryItemCalBlock, which
 * folds every entry's calblock into a two-bit flag through mergeCalBlock. It raises a fatal error
 * unless both bits end up set.
 */
package kd.swc.hsas.opplugin.validator.basedata;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * @Description 关闭个税计算校验服务
 */
public class TaxSwitchOffValidator extends AbstractValidator {

	@Override
	public void validate() {
		String operateKey = this.getOperateKey();
		if ("save".equals(operateKey) || "submit".equals(operateKey) || "confirmchange".equals(operateKey)
				|| "enable".equals(operateKey)) {
			String msg = ResManager.loadKDString("分录中需同时存在计算区段为“税前”和“税后”的薪酬项目。", "TaxSwitchOffValidator_0",
					"swc-hsas-opplugin", new Object[0]);
			Map<String, String> variables = this.getOption().getVariables();
			for (ExtendedDataEntity dataEntity : this.getDataEntities()) {
				// 暂存的草稿数据不校验
				if (variables.containsKey("save") && dataEntity.getDataEntity().getBoolean("isdraft")) {
					continue;
				}
				// A record reaches the block check when aftercaltype is not "2" or opentaxcal is
				// "1". In the second case the check then returns at once.
				String aftercaltype = dataEntity.getDataEntity().getString("aftercaltype");
				String openTaxCal = dataEntity.getDataEntity().getString("opentaxcal");
				// aftercaltype 为 2 且未开启个税计算时，不需要校验计算区段
				if (!SWCStringUtils.equals("2", aftercaltype) || "1".equals(openTaxCal)) {
					this.validateSalaryItemCalBlock(dataEntity, msg);
				}
			}
		}
	}

	private void validateSalaryItemCalBlock(ExtendedDataEntity dataEntity, String msg) {
		DynamicObject entity = dataEntity.getDataEntity();
		// 是个税计算，则不用判断计算区段
		if ("1".equals(entity.getString("opentaxcal"))) {
			return;
		}
		// Bit 1 stands for calblock "0" and bit 2 for calblock "1", so a value of 3 means both
		// were found.
		int coverFlag = 0;
		int index = 0;
		DynamicObjectCollection salaryItems = entity.getDynamicObjectCollection("calruleitementry");
		// The forward scan stops at the first entry whose block sets a bit, and index keeps that
		// position so the backward scan never revisits it. Example: blocks [none, "0", "1"] stop
		// here at index 1 with flag 1, then j = 2 adds 2, giving 3.
		while (index < salaryItems.size()) {
			coverFlag = mergeCalBlock(salaryItems.get(index), coverFlag);
			if (coverFlag != 0) {
				break;
			}
			index++;
		}
		for (int j = salaryItems.size() - 1; j > index; j--) {
			coverFlag = mergeCalBlock(salaryItems.get(j), coverFlag);
			if (coverFlag == 3) {
				break;
			}
		}

		// An empty entry collection, or one with no "0" or "1" blocks, leaves the flag at 0 and
		// always fails.
		if (coverFlag != 3) {
			addFatalErrorMessage(dataEntity, msg);
		}
	}

	private int mergeCalBlock(DynamicObject salaryItem, int coverFlag) {
		// Any other calblock value, including null, leaves the flag unchanged.
		String calBlock = salaryItem.getString("salaryitem.calblock");
		if ("0".equals(calBlock)) {
			coverFlag |= 1;
		} else if ("1".equals(calBlock)) {
			coverFlag |= 2;
		}
		return coverFlag;
	}
}
