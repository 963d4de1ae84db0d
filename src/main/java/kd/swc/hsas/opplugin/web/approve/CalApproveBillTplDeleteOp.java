/*
 * At initialization, sets the ignorerefentityids option to hsas_approveschememsg, so that delete
 * skips the reference prompt for that entity.
 */
package kd.swc.hsas.opplugin.web.approve;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.InitOperationArgs;

public final class CalApproveBillTplDeleteOp extends AbstractOperationServicePlugIn {

	@Override
	public void initialize(InitOperationArgs args) {
		// 设置忽略引用关系提示
		this.getOption().setVariableValue("ignorerefentityids", "hsas_approveschememsg");
	}

}
