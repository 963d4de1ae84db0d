/*
 * Checks a calculation step configuration before it is submitted. Each row of the step tree that
 * turns on a filter (calculation person, task or period) must name the target and the field(s) it
 * filters on, and each step page row must name the task status it belongs to.
 */
package kd.swc.hsas.opplugin.validator.calstep;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.opplugin.validator.SWCDataBaseValidator;

/**
 * 核算流程配置提交/完成校验器
 */
public class CalStepCfgSubmitValidator extends SWCDataBaseValidator {

    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : getDataEntities()) {
            DynamicObject cfg = dataEntity.getDataEntity();
            for (DynamicObject step : cfg.getDynamicObjectCollection("cfgtreeent")) {
                String stepName = SWCStringUtils.isEmpty(step.getString("substepname")) ? step.getString("stepname")
                    : step.getString("substepname");
                boolean lack = step.getBoolean("iscalpersonfilter")
                    && (isEmpty(step, "calpersontarget") || isEmpty(step, "calpersonfield"))
                    || step.getBoolean("istaskfilter") && (isEmpty(step, "tasktarget") || isEmpty(step, "taskfield"))
                    || step.getBoolean("isperiodfilter") && (isEmpty(step, "periodtarget")
                        || isEmpty(step, "periodstartfield") || isEmpty(step, "periodendfield"));
                if (lack) {
                    addErrorMessage(dataEntity, ResManager.loadKDString("步骤“{0}”已启用过滤，请完善过滤对象及过滤字段。",
                        "CalStepCfgSubmitValidator_0", "swc-hsas-opplugin", stepName));
                }
            }
            for (DynamicObject page : cfg.getDynamicObjectCollection("stepdefpageent")) {
                if (isEmpty(page, "caltaskstatus")) {
                    addErrorMessage(dataEntity, ResManager.loadKDString("请为每个步骤页面选择核算任务状态。",
                        "CalStepCfgSubmitValidator_1", "swc-hsas-opplugin"));
                    break;
                }
            }
        }
    }

    private static boolean isEmpty(DynamicObject row, String key) {
        Object value = row.get(key);
        return value == null || value instanceof String && ((String) value).trim().isEmpty();
    }
}
