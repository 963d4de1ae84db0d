/*
 * Releases the pay detail records that the entries of deleted modification bills point to, so
 * those pay details no longer refer to any bill. onPreparePropertys asks the framework to load
 * each entry's pay detail reference. beginOperationTransaction then reads those references to
 * collect the ids, queries the pay details and writes back a zero bill reference.
 */
package kd.swc.hsas.opplugin.web.bankaccountmodifybill;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

public final class ModifyBillDeleteOp extends AbstractOperationServicePlugIn {
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("billno");
        fieldKeys.add("entryentity.paydetail");
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        DynamicObject[] dataEntities = e.getDataEntities();

        // 将该薪酬计算结果专项凭证，从R5变更单中删除
        Set<Long> payDetailIds = new HashSet<>(16);
        for (DynamicObject dataEntity : dataEntities) {
            DynamicObjectCollection collection = dataEntity.getDynamicObjectCollection("entryentity");
            for (DynamicObject entry : collection) {
                DynamicObject payDetail = entry.getDynamicObject("paydetail");
                Long payDetailId = payDetail.getLong("id");
                payDetailIds.add(payDetailId);
            }
        }

        // Returning early avoids building an in-filter with no values when the deleted bills have
        // no entries.
        if (payDetailIds.isEmpty()) {
            return;
        }
        SWCDataServiceHelper payDetailHelper = new SWCDataServiceHelper("hsas_paydetail");
        QFilter filter = new QFilter("id", "in", payDetailIds);
        DynamicObject[] payDetails = payDetailHelper.query("id,acctmodifybill", new QFilter[]{filter});

        for (DynamicObject payDetail : payDetails) {
            // Zero is written as the empty value of the acctmodifybill reference.
            payDetail.set("acctmodifybill", 0L);
        }
        payDetailHelper.update(payDetails);
    }
}
