/*
 * Checks personal bank card edit bills on submit: a bill needs an employee and a card entry with
 * the new account number, and a change of an existing card (edittype other than "0") names the
 * card it changes.
 */
package kd.swc.hsas.opplugin.validator.personalbankcardeditbill;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.opplugin.validator.SWCDataBaseValidator;

public class PersonalBankCardEditBillValidator extends SWCDataBaseValidator {
    @Override
    public void validate() {
        super.validate();
        if (!"submit".equals(getOperateKey())) {
            return;
        }
        for (ExtendedDataEntity dataEntity : this.getDataEntities()) {
            DynamicObject bill = dataEntity.getDataEntity();
            DynamicObjectCollection entries = bill.getDynamicObjectCollection("entryentity");
            String billNo = bill.getString("billno");
            if (bill.getLong("employee.id") == 0L || entries.isEmpty()
                    || SWCStringUtils.isEmpty(entries.get(0).getString("modifybankaccount"))) {
                addErrorMessage(dataEntity, ResManager.loadKDString("%s：请填写员工和修改后的银行账号。",
                        "PersonalBankCardEditBillValidator_0", "swc-hsas-opplugin", billNo));
            } else if (!"0".equals(bill.getString("edittype")) && entries.get(0).getLong("perbankcard.id") == 0L) {
                addErrorMessage(dataEntity, ResManager.loadKDString("%s：请选择要修改的银行卡。",
                        "PersonalBankCardEditBillValidator_1", "swc-hsas-opplugin", billNo));
            }
        }
    }
}
