/*
 * Stand-in for the payroll base library's on-hold status of a calculation person and a pay detail.
 */
package kd.swc.hsbp.common.enums;

public enum OnHoldStatusEnum {
    STATUS_STOPPAY(2),
    STATUS_ONHOLD(3),
    STATUS_RELEASE(4),
    ABANDON(5);

    private final int code;

    OnHoldStatusEnum(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
