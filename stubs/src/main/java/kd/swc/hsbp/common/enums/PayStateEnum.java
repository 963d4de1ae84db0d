/*
 * Stand-in for the payroll base library's pay status of a calculation person and pay detail.
 */
package kd.swc.hsbp.common.enums;

public enum PayStateEnum {
    UNCREATE("0", "未生成"),
    UNPAY("1", "未付款"),
    PAYING("2", "付款中"),
    PAID("3", "已付款"),
    PREPAREPAY("4", "付款准备"),
    PAYFAIL("5", "付款失败");

    private final String code;
    private final String desc;

    PayStateEnum(String code, String desc) {
        this.code = code;
        this.desc = desc;
    }

    public String getCode() {
        return code;
    }

    /** The name of the pay status with the code, or "" for none. */
    public static String getDesc(String code) {
        for (PayStateEnum value : values()) {
            if (value.code.equals(code)) {
                return value.desc;
            }
        }
        return "";
    }
}
