/*
 * Stand-in for the payroll base library's status of business data: the code stored in "status" and its name.
 */
package kd.swc.hsbp.common.enums;

public enum BizDataNewStatusEnum {
    AVAILABLE("C", "可用"),
    ABANDONED("F", "已废弃"),
    REJECTED("R", "已驳回"),
    DELETED("D", "已删除");

    private final String code;
    private final String desc;

    BizDataNewStatusEnum(String code, String desc) {
        this.code = code;
        this.desc = desc;
    }

    public String getCode() {
        return code;
    }

    public String getDesc() {
        return desc;
    }

    /** The name of the status with the code, or null for an unknown code. */
    public static String getDesc(String code) {
        for (BizDataNewStatusEnum status : values()) {
            if (status.code.equals(code)) {
                return status.desc;
            }
        }
        return null;
    }
}
