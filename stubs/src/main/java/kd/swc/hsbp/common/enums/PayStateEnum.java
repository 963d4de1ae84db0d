/*
 * Stand-in for the payroll base library's pay state of a calculation person and of a pay detail.
 */
package kd.swc.hsbp.common.enums;

public enum PayStateEnum {
    UNPAY("1"),
    PREPAREPAY("2"),
    PAYING("3"),
    PAID("4"),
    PAYFAIL("5");

    private final String code;

    PayStateEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
