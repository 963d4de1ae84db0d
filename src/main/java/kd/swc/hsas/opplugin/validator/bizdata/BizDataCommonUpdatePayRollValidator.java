/*
 * Checks a batch of business data records before their payroll group is updated. An update note
 * from the operation options is checked first. Then each record must have status "C" and a usage
 * count of zero. Next, a target payroll group id, also read from the options, must be present,
 * parseable and different from each record's current group. Failures are added as messages on the
 * record, except an unparseable id, which throws.
 */
package kd.swc.hsas.opplugin.validator.bizdata;

import java.text.MessageFormat;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.opplugin.validator.SWCDataBaseValidator;

public class BizDataCommonUpdatePayRollValidator extends SWCDataBaseValidator {
    public static final Log log = LogFactory.getLog(BizDataCommonUpdatePayRollValidator.class);
    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        this.checkUpdatePayRollGroupData(dataEntities);
    }

    private void checkUpdatePayRollGroupData(ExtendedDataEntity[] dataEntities) {

        // An empty string is the default when the option is absent, so a missing note and a blank
        // note take the same branch below.
        String updateMsg = this.getOption().getVariableValue("updateMsg", "");

        for (ExtendedDataEntity extendedDataEntity : dataEntities) {
            DynamicObject dataEntity = extendedDataEntity.getDataEntity();
            String identifyNumber = dataEntity.getString("identifynumber");
            if (SWCStringUtils.isEmpty(updateMsg)) {
                this.addMessage(extendedDataEntity, ResManager.loadKDString("{0}：请填写更新说明。", "BizDataValidator_35",
                        "swc-hsas-opplugin", identifyNumber));
                // Moving on to the next record flags every record in the batch and still runs the
                // payroll group checks; with three records and no note, each one gets a
                // message.
                continue;
            } else if (updateMsg.length() > 800) {
                this.addMessage(extendedDataEntity, ResManager.loadKDString("{0}：更新说明不能超过800字符。", "BizDataValidator_36", "swc-hsas-opplugin", identifyNumber));
                continue;
            }

            String status = dataEntity.getString("status");
            int usageCount = dataEntity.getInt("usagecount");

            // Both conditions must hold, so a record with status "C" but usage count 1 still gets
            // a message.
            if (!SWCStringUtils.equals(status, "C")
                    || usageCount != 0) {
                this.addMessage(extendedDataEntity, ResManager.loadKDString("{0}：更新失败，仅支持对数据状态为“可用”且使用次数为0的数据更新。", "BizDataValidator_52",
                        "swc-hsas-opplugin", identifyNumber));
            }
        }

        // This is read once for the whole batch, so every record is compared against the same
        // target group.
        String payRollGrpIdStr = this.getOption().getVariableValue("payRollGroupId","");
        if(SWCStringUtils.isEmpty(payRollGrpIdStr))
        {
            for(ExtendedDataEntity dataEntity : dataEntities){
                String errorMsg = ResManager.loadKDString("{0}：薪资核算组不能为空，请检查。", "BizDataPayRollGrpTransValidator_6", "swc-hsas-opplugin");
                String bizDataCode = dataEntity.getDataEntity().getString("identifynumber");
                this.addMessage(dataEntity,
                        MessageFormat.format(errorMsg, bizDataCode),
                        ErrorLevel.FatalError);
            }
            // Stops here because there is no id to parse or compare.
            return;
        }

        Long payRollGroupId = null;
        try
        {
            payRollGroupId = Long.parseLong(payRollGrpIdStr);
        }
        catch (Exception e)
        {
            // A non-numeric id such as "abc" aborts the whole validation with the parse error's
            // text instead of adding per-record messages.
            throw new KDBizException(e.getMessage());
        }
        for (ExtendedDataEntity dataEntity : dataEntities){
            DynamicObject bizData = dataEntity.getDataEntity();
            // Long.equals compares boxed values, so equal ids match even above the small-value
            // Long cache; a match means the update would change nothing.
            if(payRollGroupId.equals(bizData.getLong("payrollgroup.id")))
            {
                String errorMsg = ResManager.loadKDString("{0}：薪资核算组无变化，无需更新。", "BizDataUpdatePayRollGrpValidator_0", "swc-hsas-opplugin");
                String bizDataCode = bizData.getString("identifynumber");
                this.addMessage(dataEntity,
                        MessageFormat.format(errorMsg, bizDataCode),
                        ErrorLevel.FatalError);
            }
        }
    }
}
