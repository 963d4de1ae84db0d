/*
 * Checks records before the abandon operation runs, and only when the operation key is
 * "donothing_abandon"; any other key adds nothing. A shared abandon reason must be present and no
 * longer than 800 characters. Each record must also have status "C", which the error text calls
 * available.
 */
package kd.swc.hsas.opplugin.validator.bizdata.transversetable;

import java.text.MessageFormat;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.opplugin.validator.SWCDataBaseValidator;

/**
 * @Description 废弃的校验规则
 */
public class BizDataRecordAbandonValidator extends SWCDataBaseValidator {

    public static final Log log = LogFactory.getLog(BizDataRecordAbandonValidator.class);

    @Override
    public void validate() {
        String operateKey = getOperateKey();
        ExtendedDataEntity[] extendedDataEntities = getDataEntities();
        switch (operateKey) {
            case "donothing_abandon":
                checkAbandonData(extendedDataEntities);
                break;
            default:
                break;
        }
    }

    /**
     * 废弃校验
     */
    private void checkAbandonData(ExtendedDataEntity[] dataEntities) {
        // 获取废弃原因
        String opReason = this.getOption().getVariableValue("opreason");
        for (ExtendedDataEntity extendedDataEntity : dataEntities) {
            DynamicObject bizDataObj = extendedDataEntity.getDataEntity();
            // The reason comes from the operation option, not from the record, so it is the same
            // for every entity. When it is missing or too long, every entity gets the message and
            // its status check is skipped.
            if (SWCStringUtils.isEmpty(opReason)) {
                addMessage(extendedDataEntity, ResManager.loadKDString("请填写废弃说明。",
                    "BizDataOperateConfirmPlugin_28", "swc-hsas-formplugin"));
                continue;
            } else if (opReason.length() > 800) {
                addMessage(extendedDataEntity, ResManager.loadKDString("废弃说明不能超过800字符。",
                    "BizDataOperateConfirmPlugin_29", "swc-hsas-formplugin"));
                continue;
            }
            String billStatus = bizDataObj.getString("status");
            if (!SWCStringUtils.equals(billStatus, "C")) {
                String bizDataCode = bizDataObj.getString("identifynumber");
                String errorMsg = MessageFormat
                    .format(ResManager.loadKDString("{0}：请选择数据状态为“可用”的数据。", "BizDataRecordValidator_3",
                        "swc-hsas-opplugin"), bizDataCode);
                // Unlike the reason messages, a wrong status is reported as a fatal error, and the
                // loop goes on to the next record.
                addFatalErrorMessage(extendedDataEntity, errorMsg);
            }
        }
    }

}
