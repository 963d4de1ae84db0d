/*
 * Deletes on-hold bills after OnHoldBillDeleteValidator checks them, loading status, employee,
 * salary file and org for that check. When the transaction ends, it copies a bill-number map from
 * the page's cache into the operation result.
 */
package kd.swc.hsas.opplugin.web.onhold;

import java.util.Map;

import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.swc.hsas.opplugin.validator.onhold.OnHoldBillDeleteValidator;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.opplugin.web.SWCDataBaseOp;

/**
 * 工资保留单-删除操作
 */
public final class OnHoldBillDeleteOp extends SWCDataBaseOp {

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new OnHoldBillDeleteValidator());
    }

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        e.getFieldKeys().add("status");
        e.getFieldKeys().add("employee");
        e.getFieldKeys().add("salaryfile");
        e.getFieldKeys().add("org");
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);

        String pageId = this.getOption().getVariableValue("pageId");
        // Unlike the abandon and release operations, the cache region here is named by the page id
        // itself.
        ISWCAppCache appCache = SWCAppCache.get(pageId);
        Map billNoMapAppCache = appCache.get("billNoMap", Map.class);
        if(billNoMapAppCache != null && !billNoMapAppCache.isEmpty()) {
            getOperationResult().setBillNos(billNoMapAppCache);
        }

        // The entry is removed even when it is empty or missing, so a later delete on the same
        // page starts without stale numbers.
        appCache.remove("billNoMap");
    }
}
