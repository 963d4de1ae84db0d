/*
 * Unaudit for pay schedules. It resets schedulestatus to the UNSTARTED code on every entity and
 * saves them through SWCDataServiceHelper. Only the base class validators run.
 */
package kd.swc.hsas.opplugin.web.payschedule;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.swc.hsas.common.enums.PayScheduleStatusEnum;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.opplugin.web.SWCDataBaseOp;

/**
 * @Description 薪酬周期反审核
 */
public final class PayScheduleUnauditOp extends SWCDataBaseOp {
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("schedulestatus");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        // Adds no validator of its own, so only the base class checks apply.
        super.onAddValidators(e);
    }

    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_payschedule");
        DynamicObject[] dataEntities = e.getDataEntities();
        // The reset is applied to every entity, whatever its current schedulestatus.
        for (DynamicObject dataEntity:dataEntities){
            dataEntity.set("schedulestatus", PayScheduleStatusEnum.UNSTARTED.getCode());
        }
        helper.save(dataEntities);
    }
}
