/*
 * Save operation for general calculation-list rules. It makes sure "rulecontent" is loaded and
 * adds CalListRuleSaveValidator to the validators.
 */
package kd.swc.hsas.opplugin.web.callist;

import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.swc.hsas.opplugin.validator.callist.CalListRuleSaveValidator;
import kd.swc.hsbp.opplugin.web.SWCDataBaseOp;

/**
 * Description 核算名单通用规则的保存操作
 *
 */
public final class CalListRuleSaveOp extends SWCDataBaseOp {

	@Override
	public void onPreparePropertys(PreparePropertysEventArgs args) {
		// Without this key the rule content would not be among the loaded properties.
		args.getFieldKeys().add("rulecontent");
	}

	@Override
	public void onAddValidators(AddValidatorsEventArgs args) {
		args.addValidator(new CalListRuleSaveValidator());
	}
}
