/*
 * Checks bank account change bills before their pay details are updated: the bill must be
 * approved (billstatus "C", which the approval pass sets), not updated yet (updatestatus is not
 * "1", which the pay detail update sets), and give a new bank card on every entry.
 */
package kd.swc.hsas.opplugin.validator.bankaccountmodifybill;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

public class ModifyBillPayDetailUpdateValidator extends AbstractValidator {
    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : this.getDataEntities()) {
            DynamicObject bill = dataEntity.getDataEntity();
            String billNo = bill.getString("billno");
            if (!"C".equals(bill.getString("billstatus"))) {
                addErrorMessage(dataEntity, ResManager.loadKDString("%s：单据未审核通过，无法更新付款明细。",
                        "ModifyBillPayDetailUpdateValidator_0", "swc-hsas-opplugin", billNo));
            } else if ("1".equals(bill.getString("updatestatus"))) {
                addErrorMessage(dataEntity, ResManager.loadKDString("%s：付款明细已更新，无需再次更新。",
                        "ModifyBillPayDetailUpdateValidator_1", "swc-hsas-opplugin", billNo));
            } else {
                DynamicObjectCollection entries = bill.getDynamicObjectCollection("entryentity");
                for (int index = 0; index < entries.size(); index++) {
                    if (entries.get(index).getLong("modifyperbankcard.id") == 0L) {
                        addErrorMessage(dataEntity, ResManager.loadKDString("%s第%s行：请先更正银行卡信息。",
                                "ModifyBillPayDetailUpdateValidator_2", "swc-hsas-opplugin", billNo, index + 1));
                    }
                }
            }
        }
    }
}
