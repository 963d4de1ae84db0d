/*
 * Abandons retro events. The ids of all selected rows are collected inside the operation
 * transaction and passed to RetroCalService in one call. Only the base class's validators are
 * registered.
 */
package kd.swc.hsas.opplugin.web.cal;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.swc.hsas.business.cal.service.RetroCalService;
import kd.swc.hsbp.opplugin.web.SWCDataBaseOp;

public final class RetroEventAbandonOp extends SWCDataBaseOp {


    @Override
    public void onAddValidators(AddValidatorsEventArgs args) {
        super.onAddValidators(args);


    }


    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs args) {
        DynamicObject[] dataEntities = args.getDataEntities();
        // One id per selected row, in row order, so the abandon runs as a single batch.
        List<Long> idList = new ArrayList<>(dataEntities.length);
        for (DynamicObject dataEntity : dataEntities) {
            idList.add(dataEntity.getLong("id"));
        }
        RetroCalService retroCalService = new RetroCalService();
        retroCalService.abandonRetroEventById(idList);
    }
}
