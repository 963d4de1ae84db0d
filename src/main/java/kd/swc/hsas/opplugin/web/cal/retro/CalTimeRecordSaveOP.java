/*
 * Registers the save validator for calculation time records; the operation's only custom step is
 * adding CalTimeRecordSaveValidator when validators are collected.
 */
package kd.swc.hsas.opplugin.web.cal.retro;

import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.swc.hsas.opplugin.validator.cal.retro.CalTimeRecordSaveValidator;
import kd.swc.hsbp.opplugin.web.SWCDataBaseOp;

/**
 * hsas_caltimerecord保存
 */
public final class CalTimeRecordSaveOP extends SWCDataBaseOp {

	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		e.addValidator(new CalTimeRecordSaveValidator());
	}
}
