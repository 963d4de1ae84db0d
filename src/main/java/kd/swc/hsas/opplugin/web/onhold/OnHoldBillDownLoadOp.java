/*
 * Export operation for on-hold bills that only makes sure the org id is loaded with each bill.
 */
package kd.swc.hsas.opplugin.web.onhold;

import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.swc.hsbp.opplugin.web.SWCDataBaseOp;

/**
 * 工资保留单-导出操作
 */
public final class OnHoldBillDownLoadOp extends SWCDataBaseOp {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        e.getFieldKeys().add("org.id");
    }
}
