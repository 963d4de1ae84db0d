/*
 * The cashier's answer to taking agency pay bills back: the ids of the bills that can't be.
 */
package kd.swc.hsas.business.agencypay.bean;

import java.util.List;

public class CancelPayResult {
    private final List<String> failBills;

    public CancelPayResult(List<String> failBills) {
        this.failBills = failBills;
    }

    public List<String> getFailBills() {
        return failBills;
    }

    @Override
    public String toString() {
        return "CancelPayResult{failBills=" + failBills + "}";
    }
}
