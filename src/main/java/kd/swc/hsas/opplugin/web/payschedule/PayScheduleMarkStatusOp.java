/*
 * Changes the status of pay schedules according to the operation key. It loads the status-related
 * fields and validates with PayScheduleMarkStatusValidator after the base validators. In the
 * transaction, it passes the operation key and all entities to
 * PayScheduleHelper.markPayScheduleStatus, then saves the entities.
 */
package kd.swc.hsas.opplugin.web.payschedule;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.swc.hsas.business.payschedule.PayScheduleHelper;
import kd.swc.hsas.opplugin.validator.payschedule.PayScheduleMarkStatusValidator;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.opplugin.web.SWCDataBaseOp;

/**
 * @Description 薪酬周期标记
 */
public final class PayScheduleMarkStatusOp extends SWCDataBaseOp {
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // These properties are loaded so that they are present on the entities that the validator
        // and helper receive.
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("startdate");
        fieldKeys.add("enddate");
        fieldKeys.add("markuser");
        fieldKeys.add("finishtime");
        fieldKeys.add("schedulestatus");
        fieldKeys.add("status");
        fieldKeys.add("enable");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new PayScheduleMarkStatusValidator());
    }

    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_payschedule");
        String operationKey = e.getOperationKey();
        DynamicObject[] dataEntities = e.getDataEntities();
        // The helper runs before save so that any changes it makes to the entities are persisted.
        PayScheduleHelper.markPayScheduleStatus(operationKey, dataEntities);
        helper.save(dataEntities);
    }
}
