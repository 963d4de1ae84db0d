/*
 * Enable operation for calculation task templates. It loads payroll group, scene and the three
 * name-part fields, but not "number", before the shared template validator runs. The base class's
 * validators are kept by calling super first.
 */
package kd.swc.hsas.opplugin.web.cal.task;

import java.util.List;

import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.swc.hsas.opplugin.validator.cal.task.CalTaskNewTplOpValidator;
import kd.swc.hsbp.opplugin.web.SWCDataBaseOp;

/**
 * hsas_caltasknewtpl
 * 薪酬核算任务模板启用
 *
 */
public final class CalTaskNewTemplateEnableOp extends SWCDataBaseOp {

	/**
	 * 设置需要引入的数据的字段
	 *
	 * @param e
	 */
	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		// The keys are added in place to the event's list, so the validator can read these fields
		// on each template.
		List<String> fieldKeys = e.getFieldKeys();
		fieldKeys.add("payrollgrp");
		fieldKeys.add("payrollscene");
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
