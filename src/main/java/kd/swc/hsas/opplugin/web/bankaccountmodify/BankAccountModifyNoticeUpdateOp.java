/*
 * Removes the existing notice message template through BankAccountModifyHelper when a save
 * operation starts its transaction, before the new template is written. Operations with other keys
 * do nothing here.
 */
package kd.swc.hsas.opplugin.web.bankaccountmodify;

import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.swc.hsas.business.modifybankaccount.helper.BankAccountModifyHelper;
import kd.swc.hsbp.opplugin.web.SWCCoreBaseBillOp;

public final class BankAccountModifyNoticeUpdateOp extends SWCCoreBaseBillOp {
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs args) {
        if("save".equals(args.getOperationKey())) {
            this.deleteNoticeTmplBeforeSaveNewOne();
        }
    }

    /**
     * 保存新填的通知消息模板之前，先删除原有所配置的消息模板
     */
    private void deleteNoticeTmplBeforeSaveNewOne() {
        BankAccountModifyHelper.deleteNoticeMsgTmpl();
    }
}
