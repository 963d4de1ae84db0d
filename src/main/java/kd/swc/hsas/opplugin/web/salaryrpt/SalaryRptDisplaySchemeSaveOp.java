/*
 * Save operation for the salary report display scheme. When the save transaction begins, it calls
 * ApproveBillTplService.sendMsg with the saved scheme's id and the argument "1".
 */
package kd.swc.hsas.opplugin.web.salaryrpt;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.swc.hsas.business.approve.ApproveBillTplService;
import kd.swc.hsbp.opplugin.web.SWCDataBaseOp;

/**
 * 薪资报表展示方案保存操作插件
 */
public final class SalaryRptDisplaySchemeSaveOp extends SWCDataBaseOp {

	@Override
	public void beginOperationTransaction(BeginOperationTransactionArgs e) {
		DynamicObject[] entities = e.getDataEntities();
		if (null == entities) {
			return;
		}
		// Only the first entity's id is passed, even when several schemes are saved together.
		Long pkId = entities[0].getLong("id");
		ApproveBillTplService.sendMsg(pkId, "1");
	}
}
