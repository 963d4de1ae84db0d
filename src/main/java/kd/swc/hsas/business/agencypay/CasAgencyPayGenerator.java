/*
 * The adapter of the cashier system (CAS). Pay details are split further by the org that pays
 * them, one paying org to a cashier bill. pushFinance records one agent pay request
 * (cas_agentpaybill, status "A": not yet taken up by the cashier) per bill, with a row per entry;
 * a bill without entries, or with an entry lacking the bank card, is refused with its message.
 */
package kd.swc.hsas.business.agencypay;

import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.entity.validate.ValidationErrorInfo;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

public class CasAgencyPayGenerator extends AgencyPayGenerator {
    @Override
    public List<String> getSplitProperty(List<String> keySplit) {
        keySplit.add("agentpayorg.id");
        return keySplit;
    }

    @Override
    public OperationResult pushFinance(OperateOption option, DynamicObject[] bills, DynamicObject cashInterGration) {
        OperationResult result = new OperationResult();
        SWCDataServiceHelper casHelper = new SWCDataServiceHelper("cas_agentpaybill");
        for (DynamicObject bill : bills) {
            String error = check(bill);
            if (error != null) {
                result.addErrorInfo(new ValidationErrorInfo(bill.getPkValue(), ErrorLevel.Error.toString(), error));
                result.setSuccess(false);
                continue;
            }
            DynamicObject request = casHelper.generateEmptyDynamicObject();
            request.set("sourcebillid", bill.getLong("id"));
            request.set("sourcebillno", bill.getString("billno"));
            request.set("cashintergrationsys", cashInterGration.getLong("id"));
            request.set("billstatus", "A");
            DynamicObjectCollection rows = request.getDynamicObjectCollection("entryentity");
            for (DynamicObject ent : bill.getDynamicObjectCollection("entryentity")) {
                DynamicObject row = rows.addNew();
                row.set("paydetail", ent.getLong("paydetail.id"));
                row.set("perbankcard", ent.getLong("perbankcardv.id"));
                row.set("payorg", ent.getLong("agentpayorg.id"));
            }
            casHelper.saveOne(request);
            result.getSuccessPkIds().add(bill.getLong("id"));
        }
        return result;
    }

    private String check(DynamicObject bill) {
        DynamicObjectCollection ents = bill.getDynamicObjectCollection("entryentity");
        if (ents.isEmpty()) {
            return ResManager.loadKDString("代发单{0}没有代发分录，无法提交出纳。", "CasAgencyPayGenerator_0",
                    "swc-hsas-business", bill.getString("billno"));
        }
        int index = 1;
        for (DynamicObject ent : ents) {
            if (ent.getLong("perbankcardv.id") == 0L) {
                return ResManager.loadKDString("代发单{0}第{1}行没有银行卡，无法提交出纳。", "CasAgencyPayGenerator_1",
                        "swc-hsas-business", bill.getString("billno"), index);
            }
            index++;
        }
        return null;
    }
}
