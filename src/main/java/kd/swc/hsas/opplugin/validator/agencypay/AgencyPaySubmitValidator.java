/*
 * Blocks submitting an agency pay bill whose agencypaystatus shows it was already submitted. Each
 * bill's status is passed to veriStatus, and any message that comes back is added as a fatal error
 * for that bill.
 */
package kd.swc.hsas.opplugin.validator.agencypay;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * 代发单—提交
 */
public class AgencyPaySubmitValidator extends AbstractValidator {

    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        // A null entity array ends validation with no messages.
        if (dataEntities == null) {
            return;
        }
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject dyObj = dataEntity.getDataEntity();
            String agencyPayStatus = dyObj.getString("agencypaystatus");
            String errMsg = veriStatus(agencyPayStatus);
            // veriStatus returns null for statuses that may be submitted, so only a non-empty
            // message rejects the bill.
            if (!SWCStringUtils.isEmpty(errMsg)) {
                this.addFatalErrorMessage(dataEntity, errMsg);
            }
        }
    }

    /**
     * Statuses "B", "J" and "K" each return their own localized refusal text. Status "A", any
     * status not listed and a missing status return null, so none of them is blocked.
     */
    private String veriStatus(String agencyPayStatus) {
        String msg;
        if (SWCStringUtils.equals(agencyPayStatus, "A")) {
            msg = null;
        } else if (SWCStringUtils.equals(agencyPayStatus, "B")) {
            msg = ResManager.loadKDString("代发单已提交财务，无法重复提交。", "AgencyPaySubmitValidator_1", "swc-hsas-opplugin", new Object[0]);
        } else if (SWCStringUtils.equals(agencyPayStatus, "J")) {
            msg = ResManager.loadKDString("代发单已提交财务付款中，无法重复提交。", "AgencyPaySubmitValidator_2", "swc-hsas-opplugin", new Object[0]);
        } else if (SWCStringUtils.equals(agencyPayStatus, "K")) {
            msg = ResManager.loadKDString("提交失败：代发单已提交，财务付款已完成，无法重复提交。", "AgencyPaySubmitValidator_3", "swc-hsas-opplugin", new Object[0]);
        } else {
            msg = null;
        }
        return msg;
    }
}
