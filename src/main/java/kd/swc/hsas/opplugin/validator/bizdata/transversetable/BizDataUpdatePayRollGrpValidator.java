/*
 * Checks records before their payroll group is changed in bulk under the "donothing_grpupdate"
 * key, logging the batch size and elapsed milliseconds around the work. First, a shared update
 * message from the options must be present and no longer than 800 characters, and each record must
 * have status "C". Then the target group id option must be non-empty and numeric. Each record
 * whose current group already equals the target is rejected as unchanged.
 */
package kd.swc.hsas.opplugin.validator.bizdata.transversetable;

import java.text.MessageFormat;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.swc.hsas.opplugin.validator.bizdata.BizDataCommonUpdatePayRollValidator;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.opplugin.validator.SWCDataBaseValidator;

/**
 * @Description 批量更新薪资核算组的校验规则
 */
public class BizDataUpdatePayRollGrpValidator extends SWCDataBaseValidator {

    public static final Log log = LogFactory.getLog(BizDataCommonUpdatePayRollValidator.class);

    @Override
    public void validate() {
        // Start time for the elapsed-time log written after the switch.
        long currentTime = System.currentTimeMillis();
        String operateKey = getOperateKey();
        ExtendedDataEntity[] extendedDataEntities = getDataEntities();
        log.info("BizDataValidator batch size is:{}", extendedDataEntities.length);
        switch (operateKey) {
            case "donothing_grpupdate":
                checkUpdatePayRollGroupData(extendedDataEntities);
                break;
            default:
                break;
        }
        log.info("BizDataValidator total use time:{}", System.currentTimeMillis() - currentTime);
    }

    /**
     * 变更薪资核算组的校验
     */
    private void checkUpdatePayRollGroupData(ExtendedDataEntity[] dataEntities) {

        // 获取更新说明
        String updateMsg = this.getOption().getVariableValue("updateMsg", "");
        for (ExtendedDataEntity extendedDataEntity : dataEntities) {
            DynamicObject dataEntity = extendedDataEntity.getDataEntity();
            String identifyNumber = dataEntity.getString("identifynumber");
            // A missing or overlong message is reported on every record, skipping its status check;
            // the group checks below still run.
            if (SWCStringUtils.isEmpty(updateMsg)) {
                addMessage(extendedDataEntity, ResManager.loadKDString("{0}：请填写更新说明。", "BizDataValidator_35",
                    "swc-hsas-opplugin", identifyNumber));
                continue;
            } else if (updateMsg.length() > 800) {
                addMessage(extendedDataEntity, ResManager.loadKDString("{0}：更新说明不能超过800字符。",
                    "BizDataValidator_36", "swc-hsas-opplugin", identifyNumber));
                continue;
            }
            String status = dataEntity.getString("status");
            // A wrong status only adds a message; the loop goes on, and the group checks below
            // still run for all records.
            if (!SWCStringUtils.equals(status, "C")) {
                addMessage(extendedDataEntity, ResManager.loadKDString("{0}：更新失败，仅支持对数据状态为“可用”的数据更新。",
                    "BizDataValidator_51", "swc-hsas-opplugin", identifyNumber));
            }
        }
        // 匹配薪资核算组
        String payRollGrpIdStr = this.getOption().getVariableValue("payRollGroupId", "");
        // An empty group id flags every record as fatal and stops before parsing.
        if (SWCStringUtils.isEmpty(payRollGrpIdStr)) {
            for (ExtendedDataEntity dataEntity : dataEntities) {
                String errorMsg = ResManager.loadKDString("{0}：薪资核算组不能为空，请检查。",
                    "BizDataPayRollGrpTransValidator_6", "swc-hsas-opplugin");
                String bizDataCode = dataEntity.getDataEntity().getString("identifynumber");
                addMessage(dataEntity, MessageFormat.format(errorMsg, bizDataCode), ErrorLevel.FatalError);
            }
            return;
        }
        Long payRollGroupId = null;
        try {
            // A non-numeric id such as "abc" makes parseLong throw; the error is rethrown as a
            // business exception that aborts the validation.
            payRollGroupId = Long.parseLong(payRollGrpIdStr);
        } catch (Exception e) {
            throw new KDBizException(e.getMessage());
        }
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject bizData = dataEntity.getDataEntity();
            // 判断薪资核算组是否无变化
            if (payRollGroupId.equals(bizData.getLong("payrollgroup.id"))) {
                String errorMsg = ResManager.loadKDString("{0}：薪资核算组无变化，无需更新。",
                    "BizDataUpdatePayRollGrpValidator_0", "swc-hsas-opplugin");
                String bizDataCode = bizData.getString("identifynumber");
                addMessage(dataEntity, MessageFormat.format(errorMsg, bizDataCode), ErrorLevel.FatalError);
            }
        }
    }
}
