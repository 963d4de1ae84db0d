/*
 * Checks calculation records before they are audited: only a calculated record may be audited,
 * and a record whose pay is stopped for good may not.
 */
package kd.swc.hsas.opplugin.validator.cal;

import java.util.Locale;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.swc.hsbp.common.enums.CalStateEnum;
import kd.swc.hsbp.common.enums.OnHoldStatusEnum;
import kd.swc.hsbp.opplugin.validator.SWCDataBaseValidator;

/**
 * 核算结果审核校验器
 */
public class CalTableAuditValidator extends SWCDataBaseValidator {

    /**
     * Each record gets at most one message. The stop-pay check comes first, so a stopped record
     * reports that even when its status is not calculated either.
     */
    @Override
    public void validate() {
        super.validate();
        for (ExtendedDataEntity dataEntity : getDataEntities()) {
            DynamicObject calPerson = dataEntity.getDataEntity();
            // The file number is read through salaryfile and only fills the %s of the messages.
            String fileNumber = calPerson.getString("salaryfile.number");
            // onholdstatus is compared as a string, so the enum code is turned into its string
            // form first; a null value never matches.
            if (String.valueOf(OnHoldStatusEnum.STATUS_STOPPAY.getCode()).equals(calPerson.getString("onholdstatus"))) {
                addErrorMessage(dataEntity, String.format(Locale.ROOT, ResManager.loadKDString("编号为%s的档案：核算记录为终止发放状态，无法审核。",
                    "CalTableAuditValidator_1", "swc-hsas-opplugin"), fileNumber));
            } else if (!CalStateEnum.CALED.getCode().equals(calPerson.getString("calstatus"))) {
                // Any status other than the calculated code is refused, including already audited
                // records and a null status.
                addErrorMessage(dataEntity, String.format(Locale.ROOT, ResManager.loadKDString("编号为%s的档案：核算结果不是已计算状态，无法审核。",
                    "CalTableAuditValidator_2", "swc-hsas-opplugin"), fileNumber));
            }
        }
    }
}
