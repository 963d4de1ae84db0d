/*
 * Writes agency pay progress back to pay details (hsas_paydetail.paystate) and to the pay state of
 * their calculation persons (hsas_calperson.paystatus).
 */
package kd.swc.hsas.business.agencypay;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.swc.hsas.common.enums.AgencyPayStateEnum;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.enums.PayStateEnum;

public class AgencyPayWriteBackService {
    /** The details' bills went to the cashier: they are being paid. */
    public void submitCasWriteBackDetail(Set<Long> detailIds) {
        setPayState(detailIds, PayStateEnum.PAYING.getCode());
    }

    /** The details' bills came back from the cashier: they are unpaid again. */
    public void unSubmitCasWriteBackDetail(Set<Long> detailIds) {
        setPayState(detailIds, PayStateEnum.UNPAY.getCode());
    }

    private void setPayState(Set<Long> detailIds, String payState) {
        if (detailIds.isEmpty()) {
            return;
        }
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_paydetail");
        DynamicObject[] details = helper.query("id,paystate", new QFilter[] {new QFilter("id", "in", detailIds)});
        for (DynamicObject detail : details) {
            detail.set("paystate", payState);
        }
        helper.update(details);
    }

    /**
     * Sets each calculation person's pay state from its pay details: paid when all are paid;
     * else paying when one is; else failed when one failed; else in payment preparation when one is
     * on an agency pay bill; else unpaid. A person without pay details keeps its state.
     */
    public void updateCaltablePayState(Set<Long> calPersonIds) {
        if (calPersonIds.isEmpty()) {
            return;
        }
        DynamicObject[] details = new SWCDataServiceHelper("hsas_paydetail").query("calpersonid,paystate,agencypaystate",
                new QFilter[] {new QFilter("calpersonid", "in", calPersonIds)});
        Map<Long, List<DynamicObject>> byPerson = new HashMap<>(calPersonIds.size());
        for (DynamicObject detail : details) {
            byPerson.computeIfAbsent(detail.getLong("calpersonid"), k -> new ArrayList<>()).add(detail);
        }
        SWCDataServiceHelper calHelper = new SWCDataServiceHelper("hsas_calperson");
        DynamicObject[] calPersons = calHelper.query("id,paystatus", new QFilter[] {new QFilter("id", "in", byPerson.keySet())});
        for (DynamicObject calPerson : calPersons) {
            calPerson.set("paystatus", payState(byPerson.get(calPerson.getLong("id"))));
        }
        calHelper.update(calPersons);
    }

    private String payState(List<DynamicObject> details) {
        if (details.stream().allMatch(d -> PayStateEnum.PAID.getCode().equals(d.getString("paystate")))) {
            return PayStateEnum.PAID.getCode();
        }
        for (PayStateEnum state : new PayStateEnum[] {PayStateEnum.PAYING, PayStateEnum.PAYFAIL}) {
            if (details.stream().anyMatch(d -> state.getCode().equals(d.getString("paystate")))) {
                return state.getCode();
            }
        }
        if (details.stream().anyMatch(d -> AgencyPayStateEnum.GENERATED.getCode().equals(d.getString("agencypaystate")))) {
            return PayStateEnum.PREPAREPAY.getCode();
        }
        return PayStateEnum.UNPAY.getCode();
    }
}
