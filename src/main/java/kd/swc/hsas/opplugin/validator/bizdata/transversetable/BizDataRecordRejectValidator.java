/*
 * Checks records before the reject operation runs, and only when the operation key is
 * "donothing_reject". A shared reject reason from the option must be present and no longer than
 * 800 characters. Each record must then have a usage count of zero, status "C" (called available
 * in the error text) and data source "3" (called front-end submission). The record checks are
 * nested, so each record gets at most one message, for the first rule it breaks.
 */
package kd.swc.hsas.opplugin.validator.bizdata.transversetable;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.opplugin.validator.SWCDataBaseValidator;

/**
 * @Description 驳回 的校验规则
 */
public class BizDataRecordRejectValidator extends SWCDataBaseValidator {

    public static final Log log = LogFactory.getLog(BizDataRecordRejectValidator.class);

    @Override
    public void validate() {
        String operateKey = getOperateKey();
        ExtendedDataEntity[] extendedDataEntities = getDataEntities();
        switch (operateKey) {
            case "donothing_reject":
                checkRejectData(extendedDataEntities);
                break;
            default:
                break;
        }
    }

    /**
     * 驳回操作校验
     */
    private void checkRejectData(ExtendedDataEntity[] dataEntities) {
        // 获取驳回原因
        String opReason = this.getOption().getVariableValue("opreason");
        for (ExtendedDataEntity extendedDataEntity : dataEntities) {
            // A missing or too-long reason is reported on every entity, skipping its other
            // checks.
            if (SWCStringUtils.isEmpty(opReason)) {
                addMessage(extendedDataEntity, ResManager.loadKDString("请填写驳回说明。",
                    "BizDataOperateConfirmPlugin_30", "swc-hsas-formplugin"));
                continue;
            } else if (opReason.length() > 800) {
                addMessage(extendedDataEntity, ResManager.loadKDString("驳回说明不能超过800字符。",
                    "BizDataOperateConfirmPlugin_31", "swc-hsas-formplugin"));
                continue;
            }
            DynamicObject dataEntity = extendedDataEntity.getDataEntity();
            int usagecount = dataEntity.getInt("usagecount");
            // Any nonzero count fails, negatives included; for example, a count of 2 gives the
            // already-used message and skips the status and source checks.
            if (usagecount != 0) {
                addMessage(extendedDataEntity, ResManager.loadKDString("业务数据已被使用，驳回失败。", "BizDataValidator_41",
                    "swc-hsas-opplugin"));
            } else {
                String status = dataEntity.getString("status");
                if (!SWCStringUtils.equals(status, "C")) {
                    addMessage(extendedDataEntity,
                        ResManager.loadKDString("业务数据状态不为可用，驳回失败。", "BizDataRecordRejectValidator_1",
                            "swc-hsas-opplugin"));
                } else {
                    String dataSources = dataEntity.getString("datasources");
                    // Reached only for records that are unused and in status "C".
                    if (!SWCStringUtils.equals(dataSources, "3")) {
                        addMessage(extendedDataEntity,
                            ResManager.loadKDString("业务数据来源不为前端提报，驳回失败。", "BizDataValidator_47",
                                "swc-hsas-opplugin"));
                    }
                }
            }
        }
    }

}
