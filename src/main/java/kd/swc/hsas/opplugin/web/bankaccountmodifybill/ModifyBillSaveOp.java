/*
 * Keeps the acctmodifybill reference of pay detail records in step with the bill's entries when
 * the bill is saved. The pay detail ids in the entries are compared with those stored in the
 * database for the same bill. Pay details removed since the last save get a zero reference, and
 * every pay detail still on the bill gets this bill's id. ModifyBillSaveValidator is registered to
 * check the bill before the transaction runs.
 */
package kd.swc.hsas.opplugin.web.bankaccountmodifybill;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.swc.hsas.opplugin.validator.bankaccountmodifybill.ModifyBillSaveValidator;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

public final class ModifyBillSaveOp extends AbstractOperationServicePlugIn {
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("billno");
        fieldKeys.add("billstatus");
        fieldKeys.add("perbankcard.id");
        fieldKeys.add("entryentity.paydetail");
        fieldKeys.add("entryentity.modifyperbankcard");
        fieldKeys.add("entryentity.modifypaydetail");
        fieldKeys.add("entryentity.acctmodifyreason");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new ModifyBillSaveValidator());
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        DynamicObject[] dataEntities = e.getDataEntities();
        // Every bill in the array is processed in turn.
        for (DynamicObject dataEntity : dataEntities) {
            Long id = dataEntity.getLong("id");

            DynamicObjectCollection collection = dataEntity.getDynamicObjectCollection("entryentity");
            // 当前单据薪酬计算结果专项凭证集合
            Set<Long> payDetailIds = new HashSet<>(16);
            for (DynamicObject entry : collection) {
                DynamicObject payDetail = entry.getDynamicObject("paydetail");
                Long payDetailId = payDetail.getLong("id");
                payDetailIds.add(payDetailId);
            }

            // 数据库中查询单据，获得薪酬计算结果专项凭证集合，判断是否有被删除的薪酬计算结果专项凭证
            SWCDataServiceHelper modifyBillHelper = new SWCDataServiceHelper("hsas_acctmodifybill");
            // Reads the stored version of the bill before this save overwrites it. When no stored bill
            // is found, the null check below leaves the removed set empty, as it is for a first save.
            DynamicObject modifyBill = modifyBillHelper.queryOne("entryentity.paydetail", id);

            Set<Long> deletePayDetailIds = new HashSet<>(16);
            if (modifyBill != null) {
                DynamicObjectCollection modifyBillCollection = modifyBill.getDynamicObjectCollection("entryentity");
                for (DynamicObject entry : modifyBillCollection) {
                    DynamicObject payDetail = entry.getDynamicObject("paydetail");
                    Long payDetailId = payDetail.getLong("id");
                    if (!payDetailIds.contains(payDetailId)) {
                        deletePayDetailIds.add(payDetailId);
                    }
                }
            }

            // 将该薪酬计算结果专项凭证，从R5变更单中删除/添加
            SWCDataServiceHelper payDetailHelper = new SWCDataServiceHelper("hsas_paydetail");

            // Example: the entries hold pay details 1 and 2, and the stored bill held 2 and 3.
            // deletePayDetailIds is then {3} and the query covers {1,2,3}. In the loop below, 1 and 2
            // receive the bill id and 3 is reset to 0.
            payDetailIds.addAll(deletePayDetailIds);
            QFilter filter = new QFilter("id", "in", payDetailIds);
            DynamicObject[] payDetails = payDetailHelper.query("id,acctmodifybill", new QFilter[]{filter});

            for (DynamicObject payDetail : payDetails) {
                Long payDetailId = payDetail.getLong("id");
                if (deletePayDetailIds.contains(payDetailId)) {
                    payDetail.set("acctmodifybill", 0L);
                } else {
                    payDetail.set("acctmodifybill", id);
                }
            }
            payDetailHelper.update(payDetails);
        }
    }
}
