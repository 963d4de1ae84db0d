/*
 * Deletes monthly labor cost allocation tasks together with their allocation details. The linked
 * calculation task fields are loaded first and three validators run against the selection. In the
 * transaction the ids of the selected tasks are then collected and passed in one batch to
 * CostCreateAllotDetailHelper. This happens only for the operation key donothing_delcostallot, and
 * any other key bound to this plugin changes nothing here.
 */
package kd.swc.hsas.opplugin.web.cost;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.swc.hsas.business.cost.helper.CostCreateAllotDetailHelper;
import kd.swc.hsas.opplugin.validator.cal.task.CalTaskRetroCalValidator;
import kd.swc.hsas.opplugin.validator.cal.task.CalTaskSchemeAfterCalValidator;
import kd.swc.hsas.opplugin.validator.cost.CostAllotDeleteValidator;
import kd.swc.hsbp.opplugin.web.SWCDataBaseOp;

/**
 * 人力成本月度分配任务-删除
 *
 */
public final class CostAllotDeleteOp extends SWCDataBaseOp {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs args) {
        // caltask and its id are loaded so the linked calculation task is available to the
        // validators.
        args.getFieldKeys().add("caltask");
        args.getFieldKeys().add("caltask.id");
    }

    @Override
    public void onAddValidators(final AddValidatorsEventArgs args) {
        super.onAddValidators(args);
        args.addValidator(new CalTaskRetroCalValidator());
        args.addValidator(new CalTaskSchemeAfterCalValidator());
        args.addValidator(new CostAllotDeleteValidator());
    }

    public void beginOperationTransaction(BeginOperationTransactionArgs args) {
        String operatorKey = args.getOperationKey();
        if("donothing_delcostallot".equals(operatorKey))   {
            DynamicObject[] dataEntities = args.getDataEntities();
            // Example: selecting tasks with ids 101 and 102 yields [101, 102], which goes to a
            // single helper call. The empty check skips the call when no entities were passed in.
            List<Long>  pkIds = Arrays.stream(dataEntities).map(param -> param.getLong("id")).collect(Collectors.toList());
            if (!pkIds.isEmpty()) {
                CostCreateAllotDetailHelper.deleteAllotTaskAndDetail(pkIds);
            }
        }
    }

}
