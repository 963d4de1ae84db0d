/*
 * Stores personal bank card edit bills (hsas_perbceditbill).
 */
package kd.swc.hsas.business.modifybankaccount.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

public final class PerBankCardEditBillHelper {
    public static void savePersonalBankCardEditBill(DynamicObject[] bills) {
        // The whole array goes to a single save call on the edit bill entity, rather than one bill
        // at a time.
        new SWCDataServiceHelper("hsas_perbceditbill").save(bills);
    }
}
