/*
 * Stand-in for the payroll base library's status of business data as the HR data application keeps it.
 */
package kd.swc.hsbp.common.enums;

public enum BizDataStatusEnum {
    HSAS_DISABLED("hsas_disabled", "核算废弃"),
    SALARY_REJECT("salary_reject", "核算驳回");

    private final String code;
    private final String desc;

    BizDataStatusEnum(String code, String desc) {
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
