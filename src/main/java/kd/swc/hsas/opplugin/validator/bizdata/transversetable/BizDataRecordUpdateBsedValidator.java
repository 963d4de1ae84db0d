/*
 * Checks records before their effective date is updated under the "donothing_updatebsed" operation
 * key. The new date and an update description come from operation options shared by the whole
 * batch. If either is empty, every record gets a fatal message and checking stops. Otherwise a
 * record is rejected when the new date equals its current start date, or when it is not in status
 * "C" or has been used, and both messages can land on one record.
 */
package kd.swc.hsas.opplugin.validator.bizdata.transversetable;

import java.text.MessageFormat;
import java.text.ParseException;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCObjectUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.opplugin.validator.SWCDataBaseValidator;

/**
 * @Description 更新生效日期的校验规则
 */
public class BizDataRecordUpdateBsedValidator extends SWCDataBaseValidator {
    public static final Log log = LogFactory.getLog(BizDataRecordUpdateBsedValidator.class);

    @Override
    public void validate() {
        String operateKey = getOperateKey();
        ExtendedDataEntity[] extendedDataEntities = getDataEntities();
        switch (operateKey) {
            case "donothing_updatebsed":
                updateBsedValidator(extendedDataEntities);
                break;
            default:
                break;
        }
    }

    /**
     * 更新生效日期校验
     */
    private void updateBsedValidator(ExtendedDataEntity[] dataEntities) {
        // Checked before parsing, so an empty value gives per-record messages rather than a parse
        // error.
        String updateBsed = this.getOption().getVariableValue("updatebsed");
        if (SWCStringUtils.isEmpty(updateBsed)) {
            for (ExtendedDataEntity dataEntity : dataEntities) {
                // 判断生效日期是否为空
                DynamicObject dataObj = dataEntity.getDataEntity();
                String identifyNumber = dataObj.getString("identifynumber");
                addMessage(dataEntity, ResManager.loadKDString("{0}：更新生效日期不能为空。", "BizDataRecordValidator_1",
                    "swc-hsas-opplugin", identifyNumber), ErrorLevel.FatalError);
            }
            return;
        }
        String errorMsg = null;
        Date formatDate = null;
        try {
            // A value the parser cannot read throws a business exception, which aborts the whole
            // validation instead of flagging records.
            formatDate = SWCDateTimeUtils.parseDate(updateBsed);
        } catch (ParseException e) {
            throw new KDBizException(e.getMessage());
        }
        // 获取更新说明
        String opReason = this.getOption().getVariableValue("description");
        // The description is checked only after the date has parsed, so an unreadable date hides a
        // missing description.
        if (SWCStringUtils.isEmpty(opReason)) {
            for (ExtendedDataEntity dataEntity : dataEntities) {
                DynamicObject dataObj = dataEntity.getDataEntity();
                String identifyNumber = dataObj.getString("identifynumber");
                addMessage(dataEntity, ResManager.loadKDString("{0}：更新说明不能为空。", "BizDataRecordValidator_2",
                    "swc-hsas-opplugin", identifyNumber), ErrorLevel.FatalError);
            }
            return;
        }

        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject dynamicObject = dataEntity.getDataEntity();
            String identifyNumber = dynamicObject.getString("identifynumber");

            Date startDate = dynamicObject.getDate("startdate");
            // compareTo returns zero only for the same instant, so a new date that differs from
            // startdate only in time of day counts as a change; an empty startdate skips this
            // check.
            if (!SWCObjectUtils.isEmpty(formatDate) && !SWCObjectUtils.isEmpty(startDate) && formatDate.compareTo(startDate) == 0){
                errorMsg = ResManager.loadKDString("{0}：生效日期无变化。", "NonRecurBizDataValidator_20", "swc-hsas-opplugin");
                this.addMessage(dataEntity, MessageFormat.format(errorMsg, identifyNumber),ErrorLevel.FatalError);
            }
            String status = dynamicObject.getString("status");
            int usageCount = dynamicObject.getInt("usagecount");
            // Checked independently of the date rule; for example, status "C" with usage count 1
            // fails here, while status "C" with count 0 passes.
            if (!SWCStringUtils.equals("C", status) || usageCount > 0) {
                errorMsg = ResManager.loadKDString("{0}：仅支持状态为“可用”且使用次数=0的数据更新生效日期。","NonRecurBizDataValidator_25", "swc-hsas-opplugin");
                this.addMessage(dataEntity,MessageFormat.format(errorMsg, identifyNumber),ErrorLevel.FatalError);
            }
        }
    }
}
