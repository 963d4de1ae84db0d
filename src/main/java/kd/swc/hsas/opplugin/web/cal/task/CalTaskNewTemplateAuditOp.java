/*
 * Audit operation for calculation task templates. It adds the template's payroll group, scene,
 * number and three name-part fields to the loaded properties. The validator added afterwards reads
 * the entity data loaded from those fields.
 */
package kd.swc.hsas.opplugin.web.cal.task;

import java.util.List;

import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.swc.hsas.opplugin.validator.cal.task.CalTaskNewTplOpValidator;
import kd.swc.hsbp.opplugin.web.SWCDataBaseOp;

/**
 * hsas_caltasknewtpl
 * 薪酬核算任务模板审核
 *
 */
public final class CalTaskNewTemplateAuditOp extends SWCDataBaseOp {

	/**
	 * 设置需要引入的数据的字段
	 *
	 * @param e
	 */
	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		// The list returned by the event is added to in place, so any keys already present are
		// kept.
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
		// The base validators are registered before the template validator, so they sit ahead of
		// it in the list.
		super.onAddValidators(e);
		e.addValidator(new CalTaskNewTplOpValidator());
	}
}
