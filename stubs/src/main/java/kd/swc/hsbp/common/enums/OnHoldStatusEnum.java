/*
 * Stand-in for the payroll base library's on-hold status (a number; records hold it as text).
 */
package kd.swc.hsbp.common.enums;

public enum OnHoldStatusEnum {
    STATUS_SAVE(0, "暂存"),
    STATUS_RELEASE(1, "已解薪"),
    STATUS_ONHOLD(2, "停缓发"),
    STATUS_TOPAY(3, "待解薪"),
    STATUS_STOPPAY(4, "终止发放"),
    ABANDON(5, "已废弃");

    private final int code;
    private final String desc;

    OnHoldStatusEnum(int code, String desc) {
        this.code = code;
        this.desc = desc;
    }

    public int getCode() {
        return code;
    }

    public String getDesc() {
        return desc;
    }

    /** The name of the status with the code, or "" for none. */
    public static String getDesc(int code) {
        for (OnHoldStatusEnum value : values()) {
            if (value.code == code) {
                return value.desc;
            }
        }
        return "";
    }
}
