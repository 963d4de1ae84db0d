/*
 * The pay state of a pay detail (hsas_paydetail.paystate) as its own pages name it: saved while
 * the calculation isn't approved, awaiting payment, payment failed. The codes are those of the
 * calculation's pay state for the same stages.
 */
package kd.swc.hsas.common.enums;

import kd.swc.hsbp.common.enums.PayStateEnum;

public enum PayDetailPayEnum {
    SAVE("0"),
    OBLIGATION(PayStateEnum.UNPAY.getCode()),
    PAYFAIL(PayStateEnum.PAYFAIL.getCode());

    private final String code;

    PayDetailPayEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
