/*
 * Checks a calculation step configuration before it is saved: its number must not be taken by
 * another stored configuration, and no two steps of its tree may carry the same step name.
 */
package kd.swc.hsas.opplugin.validator.calstep;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.opplugin.validator.SWCDataBaseValidator;

/**
 * 核算流程配置保存校验器
 */
public class CalStepCfgSaveValidator extends SWCDataBaseValidator {

    /**
     * Each configuration is checked for a number clash against stored data and for repeated step
     * names in its own tree. Both checks always run, so one record can collect several messages.
     */
    @Override
    public void validate() {
        // The helper is bound to getEntityKey(), so the number lookup searches the entity this
        // validator runs on.
        SWCDataServiceHelper helper = new SWCDataServiceHelper(getEntityKey());
        for (ExtendedDataEntity dataEntity : getDataEntities()) {
            DynamicObject cfg = dataEntity.getDataEntity();
            QFilter filter = new QFilter("number", "=", cfg.getString("number"));
            // Excluding the record's own id lets an existing configuration be saved again with its
            // unchanged number.
            filter.and(new QFilter("id", "!=", cfg.getLong("id")));
            if (helper.isExists(new QFilter[] {filter})) {
                addErrorMessage(dataEntity, ResManager.loadKDString("编码“{0}”已存在。", "CalStepCfgSaveValidator_0",
                    "swc-hsas-opplugin", cfg.getString("number")));
            }
            // The set is fresh for each configuration, so step names need to be unique only within
            // one tree.
            Set<String> stepNames = new HashSet<>(16);
            for (DynamicObject step : cfg.getDynamicObjectCollection("cfgtreeent")) {
                String stepName = step.getString("stepname");
                // Empty names are skipped. Each repeat after the first one is reported, so three
                // rows named "A" give two messages.
                if (SWCStringUtils.isNotEmpty(stepName) && !stepNames.add(stepName)) {
                    addErrorMessage(dataEntity, ResManager.loadKDString("步骤名称“{0}”重复。", "CalStepCfgSaveValidator_1",
                        "swc-hsas-opplugin", stepName));
                }
            }
        }
    }
}
