/*
 * Pay results of agency pay bill entries written back to pay details: the pay state of an entry
 * ("0" not paid, "1" paying, "2" paid, "3" payment failed) as the pay detail's pay state.
 */
package kd.swc.hsas.business.agencypay.payresult;

import kd.swc.hsbp.common.enums.PayStateEnum;

public final class AgentPayResultWriteBackHelper {
    public static String getDetailPayState(String entryPayState) {
        if ("1".equals(entryPayState)) {
            return PayStateEnum.PAYING.getCode();
        }
        if ("2".equals(entryPayState)) {
            return PayStateEnum.PAID.getCode();
        }
        if ("3".equals(entryPayState)) {
            return PayStateEnum.PAYFAIL.getCode();
        }
        return PayStateEnum.UNPAY.getCode();
    }
}
