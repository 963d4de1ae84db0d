/*
 * Abandon operation for payroll calculation tasks. It loads the task status and the
 * calculated-person count, registers the shared delete-or-abandon validator, and sets each task's
 * taskstatus to the DISUSED code inside the transaction.
 */
package kd.swc.hsas.opplugin.web.guide;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.swc.hsas.opplugin.validator.guide.CalPayRollTaskDeleteOrAbondonValidator;
import kd.swc.hsbp.common.enums.CalPayrollTaskStateEnum;
import kd.swc.hsbp.opplugin.web.SWCDataBaseOp;

/**
 * 薪酬发放向导-设置发放范围-废弃任务
 */
public final class CalPayrollTaskAbandonOp extends SWCDataBaseOp {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("taskstatus");
        fieldKeys.add("calpersoncount");
    }

    @Override
    public void onAddValidators(final AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        // 薪酬核算任务-删除or废弃校验
        e.addValidator(new CalPayRollTaskDeleteOrAbondonValidator());
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        DynamicObject[] dobjs = e.getDataEntities();
        // A null batch is skipped, and an empty array runs no iterations.
        if (dobjs == null) {
            return;
        }
        // Each entity is marked without checking its current status in this method.
        for (DynamicObject dynamicObject : dobjs) {
            //废弃
            dynamicObject.set("taskstatus", CalPayrollTaskStateEnum.DISUSED.getCode());
        }
    }
}
