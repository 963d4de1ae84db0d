/*
 * Stand-in for the payroll base library's status of a business data row: code and description.
 */
package kd.swc.hsbp.common.enums;

public enum BizDataNewStatusEnum {
    AVAILABLE("C", "可用"),
    REJECTED("R", "已驳回"),
    ABANDONED("F", "已作废"),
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

    /** The description of the status with the code, or null for an unknown code. */
    public static String getDesc(String code) {
        for (BizDataNewStatusEnum status : values()) {
            if (status.code.equals(code)) {
                return status.desc;
            }
        }
        return null;
    }
}
