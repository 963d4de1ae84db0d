/*
 * Before the transaction, optionally renumbers the entry rows of a pay node scheme. When the
 * option carries resetOrder, a JSON object that maps calculation period ids to sequence numbers,
 * each entry's seq is set from its period's id.
 */
package kd.swc.hsas.opplugin.web.cal;

import com.alibaba.fastjson.JSONObject;

import java.util.List;

import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.swc.hsbp.opplugin.web.SWCDataBaseOp;

/**
 * 代付节点方案操作服务插件
 */
public final class PayNodeScmOp extends SWCDataBaseOp {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> fieldKeys = e.getFieldKeys();
        // Loads entryentity because its rows and their calperiod are read and renumbered.
        fieldKeys.add("entryentity");
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);

        // Only the first data entity is renumbered.
        DynamicObject payNodeScm = e.getDataEntities()[0];
        DynamicObjectCollection entryEntity = payNodeScm.getDynamicObjectCollection("entryentity");

        // 按传入的期间顺序重排分录序号
        if (operateOption.tryGetVariableValue("resetOrder", new RefObject<>())) {
            String resetOrder = (String) operateOption.getVariableValue("resetOrder");
            JSONObject jsonObject = JSONObject.parseObject(resetOrder);
            for (DynamicObject dynamicObject : entryEntity) {
                DynamicObject calperiod = dynamicObject.getDynamicObject("calperiod");
                // Entries without a period keep their current seq.
                if (calperiod == null) {
                    continue;
                }
                // For example, {"101":1,"102":2} gives the entry for period 101 seq 1; a period id
                // absent from the JSON gets 0 from getIntValue.
                dynamicObject.set("seq", jsonObject.getIntValue(String.valueOf(dynamicObject.getDynamicObject("calperiod").getPkValue())));
            }
        }
    }
}
