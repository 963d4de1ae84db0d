/*
 * Checks an operation that moves the effective start date of non-recurring business data. It reads
 * the new date ("updatebsed") and the update description ("description") once from the operation
 * options and applies them to every selected record. If either is empty, every record gets a fatal
 * message and no further checks run. If the date cannot be parsed, the whole batch stops with an
 * exception. Otherwise each record is checked on its own: the date must differ from its current
 * startdate, and the record must have status "C" and a usage count of zero.
 */
package kd.swc.hsas.opplugin.validator.bizdata.nonrecurbizdata;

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

import org.apache.commons.lang.exception.ExceptionUtils;

/**
 * 非循环项业务数据-更新生效日期校验器
 */
public class NonRecurBizDataUpdateBsedValidator extends SWCDataBaseValidator {
    private static final Log log = LogFactory.getLog(NonRecurBizDataUpdateBsedValidator.class);

    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = getDataEntities();
        updateBsedValidator(dataEntities);
    }

    /**
     * 检查更新生效日期参数
     *
     * @param dataEntities
     */
    private void updateBsedValidator(ExtendedDataEntity[] dataEntities) {
        // The date comes from the operation option, not from the records, so one value applies to
        // the whole batch. The "" default sends an absent variable into the empty branch.
        String updateBsed = this.getOption().getVariableValue("updatebsed", "");
        if (SWCStringUtils.isEmpty(updateBsed)) {
            for (ExtendedDataEntity dataEntity : dataEntities) {
                final DynamicObject dataObj = dataEntity.getDataEntity();
                String identifyNumber = dataObj.getString("identifynumber");
                addMessage(dataEntity, ResManager.loadKDString("{0}：更新生效日期不能为空。", "BizDataRecordValidator_1", "swc-hsas-opplugin", new Object[]{identifyNumber}),
                        ErrorLevel.FatalError);
            }
            // Returning here means records only get the empty-date message; the date and status
            // checks below never run for them.
            return;
        }

        String errorMsg = null;
        Date formatDate = null;
        // A parse failure is not reported per record. It is logged and rethrown as a
        // KDBizException that carries the full stack trace, which ends validation for all entities
        // at once.
        try {
            formatDate = SWCDateTimeUtils.parseDate(updateBsed);
        } catch (ParseException e) {
            log.info(e.toString());
            throw new KDBizException(ExceptionUtils.getFullStackTrace(e));
        }
        String opReason = this.getOption().getVariableValue("description");
        // The description is also required. When it is empty each record gets a fatal message and,
        // as with the date, the per-record checks are skipped.
        if (SWCStringUtils.isEmpty(opReason)) {
            for (ExtendedDataEntity dataEntity : dataEntities) {
                final DynamicObject dataObj = dataEntity.getDataEntity();
                String identifyNumber = dataObj.getString("identifynumber");
                addMessage(dataEntity, ResManager.loadKDString("{0}：更新说明不能为空。", "BizDataRecordValidator_2", "swc-hsas-opplugin", new Object[]{identifyNumber}),
                        ErrorLevel.FatalError);
            }
            return;
        }
        for (ExtendedDataEntity dataEntity : dataEntities) {
            final DynamicObject dynamicObject = dataEntity.getDataEntity();
            String identifyNumber = dynamicObject.getString("identifynumber");
            Date startDate = dynamicObject.getDate("startdate");
            // compareTo equal to 0 means exactly the same instant. A record with an empty
            // startdate never gets this message.
            if (!SWCObjectUtils.isEmpty(formatDate) && !SWCObjectUtils.isEmpty(startDate) && formatDate.compareTo(startDate) == 0) {
                errorMsg = ResManager.loadKDString("{0}：生效日期无变化。", "NonRecurBizDataValidator_20", "swc-hsas-opplugin");
                addMessage(dataEntity, MessageFormat.format(errorMsg, identifyNumber), ErrorLevel.FatalError);
            }
            String status = dynamicObject.getString("status");
            int usageCount = dynamicObject.getInt("usagecount");
            // The two checks are independent, so one record can collect both messages. The record
            // passes this one only when status equals "C" and usagecount is 0 or less.
            if (!SWCStringUtils.equals("C", status) || usageCount > 0) {
                errorMsg = ResManager.loadKDString("{0}：仅支持状态为“可用”且使用次数=0的数据更新生效日期。", "NonRecurBizDataValidator_25", "swc-hsas-opplugin");
                addMessage(dataEntity, MessageFormat.format(errorMsg, identifyNumber), ErrorLevel.FatalError);
            }
        }
    }
}
