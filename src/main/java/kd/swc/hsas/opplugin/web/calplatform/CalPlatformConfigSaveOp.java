/*
 * Save operation for the calculation platform's global parameters; it attaches
 * CalPlatformConfigSaveValidator as the operation's validator.
 */
package kd.swc.hsas.opplugin.web.calplatform;

import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.swc.hsas.opplugin.validator.calplatform.CalPlatformConfigSaveValidator;
import kd.swc.hsbp.opplugin.web.SWCDataBaseOp;

/**
 * Description: 核算平台全局参数设置保存操作
 *
 */
public final class CalPlatformConfigSaveOp extends SWCDataBaseOp {

	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		e.addValidator(new CalPlatformConfigSaveValidator());
	}
}
