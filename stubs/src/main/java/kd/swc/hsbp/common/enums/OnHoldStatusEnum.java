/*
 * Stand-in for the payroll base library's on-hold status (a number; records hold it as text).
 */
package kd.swc.hsbp.common.enums;

public enum OnHoldStatusEnum {
    STATUS_RELEASE(1),
    STATUS_ONHOLD(3),
    STATUS_STOPPAY(4),
    ABANDON(5);

    private final int code;

    OnHoldStatusEnum(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
