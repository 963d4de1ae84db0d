/*
 * Stand-in for the payroll base library's status of a calculation task (taskstatus).
 */
package kd.swc.hsbp.common.enums;

public enum CalPayrollTaskStateEnum {
    CREATE("1"),
    UNCAL("2"),
    AUDIT("4"),
    APPROVALED("5"),
    DISUSED("6");

    private final String code;

    CalPayrollTaskStateEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
