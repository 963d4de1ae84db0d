/*
 * Stand-in for the payroll base library's pay status of a calculation person and pay detail.
 */
package kd.swc.hsbp.common.enums;

public enum PayStateEnum {
    UNCREATE("0"),
    UNPAY("1"),
    PAYING("2"),
    PAID("3"),
    PREPAREPAY("4"),
    PAYFAIL("5");

    private final String code;

    PayStateEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
