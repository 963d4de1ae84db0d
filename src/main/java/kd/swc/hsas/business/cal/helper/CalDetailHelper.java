package kd.swc.hsas.business.cal.helper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.enums.PayStateEnum;

/**
 * Pay details (hsas_paydetail, linked to their calculation record by calpersonid) of calculation
 * records whose approval is taken back.
 */
public class CalDetailHelper {
    /** Pay states of a pay detail that hasn't gone into payment yet. */
    private static final List<String> UNPAID_STATES = Arrays.asList(PayStateEnum.UNPAY.getCode(),
            PayStateEnum.PREPAREPAY.getCode(), PayStateEnum.PAYFAIL.getCode());

    /**
     * A record whose pay details have all stayed out of payment (or that has none) gets them
     * abandoned (abandonedstatus "1") and is listed in updateStatusCalPersons, its pay state going
     * back to not created; a record with a pay detail in payment keeps them and is listed in
     * updateCalStatusCalPersons. Returns the pay details to update.
     */
    public static List<DynamicObject> unApproveHandlePayDetail(List<Long> calPersonIds, List<Long> updateStatusCalPersons,
            List<Long> updateCalStatusCalPersons) {
        List<DynamicObject> updatePayDetails = new ArrayList<>(10);
        Map<Long, List<DynamicObject>> payDetailMap = new LinkedHashMap<>(16);
        calPersonIds.forEach(id -> payDetailMap.put(id, new ArrayList<>()));
        DynamicObject[] payDetails = new SWCDataServiceHelper("hsas_paydetail").query("id,calpersonid,paystate,abandonedstatus",
                new QFilter[] {new QFilter("calpersonid", "in", calPersonIds)});
        for (DynamicObject payDetail : payDetails) {
            if (!payDetail.getBoolean("abandonedstatus")) {
                payDetailMap.get(payDetail.getLong("calpersonid")).add(payDetail);
            }
        }
        for (Map.Entry<Long, List<DynamicObject>> entry : payDetailMap.entrySet()) {
            boolean unpaid = entry.getValue().stream().allMatch(p -> UNPAID_STATES.contains(p.getString("paystate")));
            if (unpaid) {
                entry.getValue().forEach(p -> p.set("abandonedstatus", "1"));
                updatePayDetails.addAll(entry.getValue());
                updateStatusCalPersons.add(entry.getKey());
            } else {
                updateCalStatusCalPersons.add(entry.getKey());
            }
        }
        return updatePayDetails;
    }
}
