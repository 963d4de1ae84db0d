/*
 * Stand-in for the payroll base library's status of business data on the data-intake side, as
 * reported back to it: rejected by payroll, or disabled in payroll.
 */
package kd.swc.hsbp.common.enums;

public enum BizDataStatusEnum {
    SALARY_REJECT("R"),
    HSAS_DISABLED("F");

    private final String code;

    BizDataStatusEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
