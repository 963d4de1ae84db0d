/*
 * Stand-in for the payroll base library's pay-state codes of a calculation record and a pay detail.
 */
package kd.swc.hsbp.common.enums;

public enum PayStateEnum {
    UNCREATE("0", "未生成"),
    UNPAY("1", "未付款"),
    PREPAREPAY("2", "付款准备"),
    PAYING("3", "付款中"),
    PAID("4", "已付款"),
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

    public String getDesc() {
        return desc;
    }

    public static String getDesc(String code) {
        for (PayStateEnum value : values()) {
            if (value.code.equals(code)) {
                return value.desc;
            }
        }
        return "";
    }
}
