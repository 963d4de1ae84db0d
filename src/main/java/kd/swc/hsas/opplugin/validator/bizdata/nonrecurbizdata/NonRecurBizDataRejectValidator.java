/*
 * Decides whether non-recurring business data records may be rejected. A reject reason from the
 * operation options must be present and at most 800 characters. Each record is then tested for
 * usage count, then status, then data source. Only the first failing condition produces a message
 * for that record.
 */
package kd.swc.hsas.opplugin.validator.bizdata.nonrecurbizdata;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.opplugin.validator.SWCDataBaseValidator;

public class NonRecurBizDataRejectValidator extends SWCDataBaseValidator {
    public static final Log log = LogFactory.getLog(NonRecurBizDataRejectValidator.class);
    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        this.checkRejectData(dataEntities);
    }

    private void checkRejectData(ExtendedDataEntity[] dataEntities) {

        // This is read once for the batch, so the same reason is checked against every record.
        String opReason = this.getOption().getVariableValue("opreason");

        for (ExtendedDataEntity extendedDataEntity : dataEntities) {
            DynamicObject dataEntity = extendedDataEntity.getDataEntity();
            String identifyNumber = dataEntity.getString("identifynumber");
            if (SWCStringUtils.isEmpty(opReason)) {
                this.addMessage(extendedDataEntity, ResManager.loadKDString("{0}：请填写驳回说明。", "BizDataValidator_35",
                        "swc-hsas-opplugin", identifyNumber));
                // Continuing skips the remaining checks for this record only; later records are
                // still checked, so every record in the batch gets a message.
                continue;
            } else if (opReason.length() > 800) {
                this.addMessage(extendedDataEntity, ResManager.loadKDString("{0}：驳回说明不能超过800字符。", "BizDataValidator_36", "swc-hsas-opplugin", identifyNumber));
                continue;
            }

            // 业务数据被使用的话都不能驳回
            int usagecount = dataEntity.getInt("usagecount");
            // Usage is checked before status, so a used record reports only the usage failure even
            // if its status is also not "C".
            if (usagecount != 0) {
                this.addMessage(extendedDataEntity, ResManager.loadKDString("{0}：业务数据已被使用，驳回失败。", "BizDataValidator_41",
                        "swc-hsas-opplugin", identifyNumber));
            }
            else
            {
                String status = dataEntity.getString("status");
                // This is reached only when the usage count is zero.
                if (!SWCStringUtils.equals(status, "C"))
                {
                    this.addMessage(extendedDataEntity, ResManager.loadKDString("{0}：业务数据状态不为可用，驳回失败。", "BizDataValidator_51",
                            "swc-hsas-opplugin", identifyNumber));
                }
                else
                {
                    //非周期性业务数据,仅“前端提报”支持驳回
                    String dataSources = dataEntity.getString("datasources");
                    // Only a datasources value of exactly "3" passes; null or any other code gets
                    // a message.
                    if (!SWCStringUtils.equals(dataSources, "3")) {
                        this.addMessage(extendedDataEntity, ResManager.loadKDString("{0}：业务数据来源不为前端提报，驳回失败。", "BizDataValidator_47",
                                "swc-hsas-opplugin", identifyNumber));
                    }
                }
            }
        }
    }

}
