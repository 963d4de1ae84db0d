/*
 * Unsubmit operation plugin for salary files; its only work is to overwrite the result message,
 * after the transaction, with the localized text keyed SalaryFileUnSubmitOp_0.
 */
package kd.swc.hsas.opplugin.web.file;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.AfterOperationArgs;

/**
 * 薪资档案-撤销提交操作
 */
public final class SalaryFileUnSubmitOp extends AbstractOperationServicePlugIn {

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs args) {
        String preMsg = ResManager.loadKDString("撤销成功。", "SalaryFileUnSubmitOp_0", "swc-hsas-opplugin", new Object[0]);
        this.getOperationResult().setMessage(preMsg);
    }

}
