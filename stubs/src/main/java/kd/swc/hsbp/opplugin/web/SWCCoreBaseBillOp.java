/*
 * Stand-in for the payroll base library's op base of history-model bills: a saved record that
 * has no business object yet becomes its own (boid = id, the current row).
 */
package kd.swc.hsbp.opplugin.web;

import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;

public class SWCCoreBaseBillOp extends SWCDataBaseOp {
    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        if (!"save".equals(e.getOperationKey())) {
            return;
        }
        for (DynamicObject record : e.getDataEntities()) {
            if (record.getLong("boid") == 0L) {
                record.set("boid", record.getPkValue());
                record.set("iscurrentversion", "1");
                Store.save(record);
            }
        }
    }
}
