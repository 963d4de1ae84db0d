/*
 * Rejects deletion of on-hold bills whose status code has reached STATUS_RELEASE or beyond, and
 * records every deletable bill in an app cache scoped to the page id. Later steps can then look up
 * a label by bill id. validate reads the cached map, adds one entry per accepted bill, then writes
 * the whole map back.
 */
package kd.swc.hsas.opplugin.validator.onhold;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.enums.OnHoldStatusEnum;
import kd.swc.hsbp.opplugin.validator.SWCDataBaseValidator;

/**
 * <b>节点描述:保留发放单删除校验器</b>
 */
public class OnHoldBillDeleteValidator extends SWCDataBaseValidator {

    /**
     * 只有暂存状态的保留发放单允许删除，其余状态添加提示信息；
     * 允许删除的单据以 id -> "姓名(工号)" 放入应用缓存 billNoMap 中
     */
    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        String pageId = this.getOption().getVariableValue("pageId");
        ISWCAppCache appCache = SWCAppCache.get(pageId);
        // A map left by an earlier call with the same pageId is reused, so its entries stay and
        // new ones are merged in. A fresh map sized to the batch is made only when none exists.
        Map<Object, String> billNoMapAppCache = appCache.get("billNoMap", Map.class);
        if (billNoMapAppCache == null) {
            billNoMapAppCache = new HashMap<>(dataEntities.length);
        }
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject onHold = dataEntity.getDataEntity();
            int onHoldStatus = onHold.getInt("status");
            String employeeName = onHold.getString("employee.name");
            String employeeNo = onHold.getString("employee.empnumber");
            String salaryFileNum = onHold.getString("salaryfile.number");
            // Any status at or above the STATUS_RELEASE code gets a message and is skipped.
            // Abandoned bills get their own wording, and all others name their status.
            if (onHoldStatus >= OnHoldStatusEnum.STATUS_RELEASE.getCode()) {
                if (onHoldStatus == OnHoldStatusEnum.ABANDON.getCode()) {
                    this.addMessage(dataEntity, ResManager.loadKDString("{0}（{1}）：薪资档案编号({2})已废弃，无法进行删除，只有暂存状态的数据才允许删除。",
                            "OnHoldBillDeleteValidator_1", "swc-hsas-opplugin",
                            employeeName, employeeNo, salaryFileNum, OnHoldStatusEnum.getDesc(onHoldStatus)));
                } else {
                    this.addMessage(dataEntity, ResManager.loadKDString("{0}（{1}）：薪资档案编号({2})为{3}，无法进行删除，只有暂存状态的数据才允许删除。",
                            "OnHoldBillDeleteValidator_0", "swc-hsas-opplugin",
                            employeeName, employeeNo, salaryFileNum, OnHoldStatusEnum.getDesc(onHoldStatus)));
                }
                continue;
            }
            // The key is the bill id and the value joins name and number, so name A with number
            // 001 gives "A(001)".
            billNoMapAppCache.put(onHold.get("id"), String.format("%s(%s)", employeeName, employeeNo));
        }
        // Writing back after the loop keeps the new entries; without it a freshly created map
        // would be lost.
        appCache.put("billNoMap", billNoMapAppCache);
    }
}
