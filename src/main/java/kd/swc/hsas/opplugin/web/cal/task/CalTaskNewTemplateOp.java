/*
 * Submit operation for calculation task templates. It loads payroll group, scene, number and the
 * name-part fields, then adds the shared template validator after the base class's validators.
 */
package kd.swc.hsas.opplugin.web.cal.task;

import java.util.List;

import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.swc.hsas.opplugin.validator.cal.task.CalTaskNewTplOpValidator;
import kd.swc.hsbp.opplugin.web.SWCDataBaseOp;

/**
 * hsas_caltasknewtpl
 * 薪酬核算任务模板提交
 *
 */
public final class CalTaskNewTemplateOp extends SWCDataBaseOp {

	/**
	 * 设置需要引入的数据的字段
	 *
	 * @param e
	 */
	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		// Adding to the returned list extends the fields loaded for each entity; a key left out
		// here is not loaded for the validator to read.
		List<String> fieldKeys = e.getFieldKeys();
		fieldKeys.add("payrollgrp");
		fieldKeys.add("payrollscene");
		fieldKeys.add("number");
		fieldKeys.add("nameprefix");
		fieldKeys.add("namebody");
		fieldKeys.add("namesuffix");
	}

	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		super.onAddValidators(e);
		e.addValidator(new CalTaskNewTplOpValidator());
	}
}
