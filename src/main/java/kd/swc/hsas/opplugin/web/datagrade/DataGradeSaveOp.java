/*
 * Before a data grade record is saved, derives its uniquecode from its number by adding the prefix
 * BR_. onPreparePropertys makes sure both fields are loaded so one can be read and the other
 * written.
 */
package kd.swc.hsas.opplugin.web.datagrade;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.opplugin.web.SWCDataBaseOp;

/**
 * 数据分级保存operation
 */
public final class DataGradeSaveOp extends SWCDataBaseOp {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs event) {
        event.getFieldKeys().add("number");
        event.getFieldKeys().add("uniquecode");
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs event) {
        DynamicObject[] dataEntities = event.getDataEntities();
        if (dataEntities.length <= 0) {
            return;
        }
        for (DynamicObject dataObj : dataEntities) {
            String number = dataObj.getString("number");
            // Records with an empty number keep their existing uniquecode, while a number such as
            // G01 gives the uniquecode BR_G01.
            if (!SWCStringUtils.isEmpty(number)) {
                dataObj.set("uniquecode", "BR_" + number);
            }
        }
    }
}
