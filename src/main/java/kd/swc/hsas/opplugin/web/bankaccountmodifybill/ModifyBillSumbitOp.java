/*
 * Links pay detail records to the submitted bills. Each entry's pay detail that is not yet linked
 * to any bill gets its acctmodifybill set to the id of the bill that lists it. Pay details that
 * are already linked to a bill, including this one, are left as they are. The fields added in
 * onPreparePropertys make the entries and their pay detail references available to
 * beginOperationTransaction.
 */
package kd.swc.hsas.opplugin.web.bankaccountmodifybill;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

public final class ModifyBillSumbitOp extends AbstractOperationServicePlugIn {
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("billno");
        fieldKeys.add("id");
        fieldKeys.add("billstatus");
        fieldKeys.add("perbankcard.id");
        fieldKeys.add("entryentity.paydetail");
        fieldKeys.add("entryentity.modifyperbankcard");
        fieldKeys.add("entryentity.modifypaydetail");
        fieldKeys.add("entryentity.acctmodifyreason");
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        DynamicObject[] dataEntities = e.getDataEntities();

        Map<Long, Long> payDetailBillMap = new HashMap<>(16);
        for (DynamicObject dataEntity : dataEntities) {
            DynamicObjectCollection collection = dataEntity.getDynamicObjectCollection("entryentity");
            for (DynamicObject entry : collection) {
                DynamicObject payDetail = entry.getDynamicObject("paydetail");
                // A zero id means the pay detail has no bill yet. If two submitted bills list the
                // same unlinked pay detail, put keeps the later bill's id.
                if (payDetail.getLong("acctmodifybill.id") == 0L) {
                    Long payDetailId = payDetail.getLong("id");
                    payDetailBillMap.put(payDetailId, dataEntity.getLong("id"));
                }
            }
        }

        // Returns before querying when every pay detail is already linked, so no empty in-filter
        // is built.
        if (payDetailBillMap.isEmpty()) {
            return;
        }
        SWCDataServiceHelper payDetailHelper = new SWCDataServiceHelper("hsas_paydetail");
        QFilter filter = new QFilter("id", "in", payDetailBillMap.keySet());
        DynamicObject[] payDetails = payDetailHelper.query("id,acctmodifybill", new QFilter[]{filter});

        for (DynamicObject payDetail : payDetails) {
            Long payDetailId = payDetail.getLong("id");
            payDetail.set("acctmodifybill", payDetailBillMap.get(payDetailId));
        }

        payDetailHelper.update(payDetails);

    }
}
