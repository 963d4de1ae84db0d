/*
 * Carries out approved bank account change bills: each entry's pay detail is paid to the entry's
 * new bank card (modifyperbankcard) and leaves the bill; the entry records the changed pay detail
 * (modifypaydetail) and the bill is marked updated (updatestatus "1").
 */
package kd.swc.hsas.business.service;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

public final class BankAccountModifyServiceHelper {
    public static void bankAccountModify(DynamicObject[] bills) {
        SWCDataServiceHelper payDetailHelper = new SWCDataServiceHelper("hsas_paydetail");
        List<DynamicObject> payDetails = new ArrayList<>();
        for (DynamicObject bill : bills) {
            for (DynamicObject entry : bill.getDynamicObjectCollection("entryentity")) {
                DynamicObject payDetail = payDetailHelper.loadSingle(entry.getLong("paydetail.id"));
                if (payDetail == null) {
                    continue;
                }
                payDetail.set("perbankcard", entry.getDynamicObject("modifyperbankcard"));
                payDetail.set("acctmodifybill", 0L);
                payDetails.add(payDetail);
                entry.set("modifypaydetail", payDetail);
            }
            bill.set("updatestatus", "1");
        }
        payDetailHelper.update(payDetails.toArray(new DynamicObject[0]));
        new SWCDataServiceHelper("hsas_acctmodifybill").update(bills);
    }
}
