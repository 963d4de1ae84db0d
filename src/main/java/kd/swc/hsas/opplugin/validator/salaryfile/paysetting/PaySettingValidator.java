/*
 * Checks pay-setting records before they are saved. For "save", it finds current-version pay
 * settings that belong to the same salary files but carry a different boid, and it rejects those
 * entries as already existing. For all four save-like operations, every other entry gets each
 * message returned by PaySettingValidatorService. An "ignore_validator" option of "1" skips every
 * check.
 */
package kd.swc.hsas.opplugin.validator.salaryfile.paysetting;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.opplugin.validator.SWCDataBaseValidator;

/**
 * 薪资发放设置保存校验器
 *
 */
public class PaySettingValidator extends SWCDataBaseValidator {

    @Override
    public void validate() {
        String operationKey = this.getOperateKey();
        // Defaults to an empty string, so the checks run whenever the option is absent.
        String ignoreTag = this.getOption().getVariableValue("ignore_validator", "");

        // 忽略校验
        if ("1".equals(ignoreTag)) {
            return;
        }

        // Holds salary files that already have a different current pay setting. It is filled only
        // for "save", so "saveafteraudit", "confirmchange" and "formsave" never raise the
        // already-exists error.
        Set<Long> salaryFileIdHaveSet = new HashSet<>(16);
        if (SWCStringUtils.equals(operationKey, "save")) {
            // 数据校验
            ExtendedDataEntity[] dataEntities = this.getDataEntities();
            // 按薪资档案，查询对应的薪资发放设置id
            Map<Long, Long> salaryFileIdMap = new HashMap<>(16);
            for (ExtendedDataEntity entry : dataEntities) {
                DynamicObject dataEntity = entry.getDataEntity();
                // Keyed by salary file; if two entities share a salary file, the later entity's
                // boid overwrites the earlier one.
                salaryFileIdMap.put(dataEntity.getLong("salaryfile.id"), dataEntity.getLong("boid"));
            }
            SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_paysetting");
            QFilter filter = new QFilter("salaryfile.id", "in", salaryFileIdMap.keySet());
            // Only current versions are compared, so older versions of the same boid never count
            // as conflicts.
            filter.and(new QFilter("iscurrentversion", "=", "1"));
            DynamicObject[] paySettingArray = helper.queryOriginalArray("id,salaryfile.id,boid", filter.toArray());
            for (DynamicObject paySetting : paySettingArray) {
                Long salaryFileId = paySetting.getLong("salaryfile.id");
                Long boId = paySetting.getLong("boid");
                // Example: an entity for salary file 5 has boid 100. A current row for file 5 with
                // boid 100 is the same record being edited and passes. A row with boid 200 puts
                // file 5 in the set.
                if (!boId.equals(salaryFileIdMap.get(salaryFileId))) {
                    salaryFileIdHaveSet.add(salaryFileId);
                }
            }
        }
        if (SWCStringUtils.equals(operationKey, "save") || SWCStringUtils.equals(operationKey, "saveafteraudit")
                || SWCStringUtils.equals(operationKey, "confirmchange") || SWCStringUtils.equals("formsave", operationKey)) {
            // A single service instance is built and initialised once, before the loop, and reused
            // for every entry.
            PaySettingValidatorService service = new PaySettingValidatorService("normal");
            service.init();
            for (ExtendedDataEntity entry : this.getDataEntities()) {
                Long salaryFileId = entry.getDataEntity().getLong("salaryfile.id");
                // An entry with a conflict gets only the already-exists message; the service
                // checks are not run for it.
                if (salaryFileIdHaveSet.contains(salaryFileId)) {
                    this.addErrorMessage(entry, ResManager.loadKDString("薪资发放设置已存在，新增失败，请刷新页面。", "PaySettingValidator_1", "swc-hsas-opplugin", new Object[0]));
                } else {
                    List<String> validator = service.validator(entry.getDataEntity());
                    //添加所有需要展示的错误提示
                    validator.forEach(e -> {
                        this.addErrorMessage(entry, e);
                    });
                }
            }
        }
    }

}
