/*
 * Abandons proration events in two steps. beforeExecuteOperationTransaction marks each selected
 * event and stamps the current user and time, then beginOperationTransaction saves those changed
 * entities to hsas_prorationevent. The order matters because the save writes whatever the earlier
 * step set.
 */
package kd.swc.hsas.opplugin.web.prorationevent;

import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.swc.hsas.opplugin.validator.prorationevent.ProrationEventAbandonValidators;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.opplugin.web.SWCDataBaseOp;

/**
 * 核算事件作废操作
 *
 */
public final class ProrationEventAbandonOp extends SWCDataBaseOp {
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // modifier and modifytime must be loaded so that the values set before the transaction are
        // carried into the save.
        e.getFieldKeys().add("salaryfile");
        e.getFieldKeys().add("eventstatus");
        e.getFieldKeys().add("referencestatus");
        e.getFieldKeys().add("modifier");
        e.getFieldKeys().add("modifytime");
    }

    /**
     * super is not called here, so ProrationEventAbandonValidators is the only validator added.
     */
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new ProrationEventAbandonValidators());
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs args) {
        // 将事件状态置为已作废，并付值操作人、操作时间等信息
        DynamicObject[] dataArray = args.getDataEntities();
        for (DynamicObject obj : dataArray) {
            // The status is set without any check, so the validator alone decides which events
            // reach this loop.
            obj.set("eventstatus", "2");
            obj.set("modifier", RequestContext.get().getCurrUserId());
            obj.set("modifytime",new Date());
        }
    }

    /**
     * 保存作废后的事件
     */
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_prorationevent");
        helper.save(e.getDataEntities());
    }

}
