/*
 * Checks salary files on save in two passes: one query reads the stored status of every file in
 * the batch by its boid, then each file is checked on its own. A missing effective date, or one
 * later than the expiry date, adds one message. A stored status "B" or "E" adds another, so one
 * file can get two messages.
 */
package kd.swc.hsas.opplugin.validator.salaryfile;

import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.opplugin.validator.SWCDataBaseValidator;

/**
 * 薪资档案通用保存校验：生效日期必填且不晚于失效日期；已提交、已废弃的档案不能修改
 */
public class CommonSaveValidator extends SWCDataBaseValidator {

    @Override
    public void validate() {
        // The stored status of every file of the batch, by its boid, in one query.
        Set<Long> boIds = new HashSet<>(16);
        for (ExtendedDataEntity extendedDataEntity : getDataEntities()) {
            boIds.add(extendedDataEntity.getDataEntity().getLong("boid"));
        }
        Map<Long, String> storedStatusMap = new HashMap<>(16);
        SWCDataServiceHelper fileHelper = new SWCDataServiceHelper("hsas_salaryfile");
        // A boid with no stored row never enters the map, so the get below returns null and
        // neither status message fires for it.
        for (DynamicObject stored : fileHelper.queryOriginalCollection("id,status", new QFilter("id", "in", boIds).toArray())) {
            storedStatusMap.put(stored.getLong("id"), stored.getString("status"));
        }
        for (ExtendedDataEntity extendedDataEntity : getDataEntities()) {
            DynamicObject file = extendedDataEntity.getDataEntity();
            Date bsed = file.getDate("bsed");
            Date bsled = file.getDate("bsled");
            if (bsed == null) {
                addErrorMessage(extendedDataEntity, ResManager.loadKDString("请填写“生效日期”。", "CommonSaveValidator_0", "swc-hsas-opplugin"));
            } else if (bsled != null && bsed.after(bsled)) {
                addErrorMessage(extendedDataEntity, ResManager.loadKDString("生效日期不能晚于失效日期。", "CommonSaveValidator_1", "swc-hsas-opplugin"));
            }
            String status = storedStatusMap.get(file.getLong("boid"));
            // Both status rules read the stored record, not the incoming one, so the status a file
            // carries in this save does not matter here.
            if ("B".equals(status)) {
                addErrorMessage(extendedDataEntity, ResManager.loadKDString("该档案已提交，不能修改。", "SalaryFileImportPlugin_16", "swc-hsas-business"));
            } else if ("E".equals(status)) {
                addErrorMessage(extendedDataEntity, ResManager.loadKDString("无法修改废弃状态的数据。", "SalaryFileSubTableServiceHelper_4", "swc-hsas-business"));
            }
        }
    }
}
