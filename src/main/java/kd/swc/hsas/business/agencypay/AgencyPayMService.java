/*
 * Agency pay bills at the cashier (CAS), for taking a submission back: which bills the cashier
 * has already taken up (their agent pay request, cas_agentpaybill, has left status "A"), and
 * withdrawing the requests of bills.
 */
package kd.swc.hsas.business.agencypay;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.swc.hsas.business.agencypay.bean.CancelPayResult;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

public final class AgencyPayMService {
    /** The bills whose request the cashier has taken up fail; the others may be withdrawn. */
    public static CancelPayResult checkUnSubmitCas(List<String> billIds) {
        List<String> failBills = new ArrayList<>(billIds.size());
        for (DynamicObject request : requests(billIds)) {
            String billId = request.getString("sourcebillid");
            if (!"A".equals(request.getString("billstatus")) && !failBills.contains(billId)) {
                failBills.add(billId);
            }
        }
        return new CancelPayResult(failBills);
    }

    /** Withdraws the bills' requests from the cashier. */
    public static void unSubmitCas(List<String> billIds) {
        SWCDataServiceHelper casHelper = new SWCDataServiceHelper("cas_agentpaybill");
        for (DynamicObject request : requests(billIds)) {
            casHelper.deleteOne(request.getPkValue());
        }
    }

    private static DynamicObject[] requests(List<String> billIds) {
        List<Long> ids = billIds.stream().map(Long::valueOf).collect(Collectors.toList());
        return new SWCDataServiceHelper("cas_agentpaybill").query("id,sourcebillid,billstatus",
                new QFilter[] {new QFilter("sourcebillid", "in", ids)});
    }
}
