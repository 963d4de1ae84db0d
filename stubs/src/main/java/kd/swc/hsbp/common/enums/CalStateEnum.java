/*
 * Stand-in for the payroll base library's calculation-state codes of a calculation record.
 */
package kd.swc.hsbp.common.enums;

public enum CalStateEnum {
    UNCAL("0", "未核算"),
    AUDIT("3", "已审核"),
    APPROVAL("4", "已审批"),
    WAIT_APPROVALED("11", "待审批"),
    APPROVALING("12", "审批中"),
    APPROVALED("13", "审批通过"),
    APPROVALED_NOT_PASS("14", "审批不通过");

    private final String code;
    private final String desc;

    CalStateEnum(String code, String desc) {
        this.code = code;
        this.desc = desc;
    }

    public String getCode() {
        return code;
    }

    public String getDesc() {
        return desc;
    }
}
