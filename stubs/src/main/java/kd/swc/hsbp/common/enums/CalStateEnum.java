/*
 * Stand-in for the payroll base library's calculation status of a calculation person (calstatus).
 */
package kd.swc.hsbp.common.enums;

public enum CalStateEnum {
    UNCAL("1"),
    CALED("2"),
    AUDIT("3"),
    APPROVAL("4"),
    WAIT_APPROVALED("11"),
    APPROVALING("12"),
    APPROVALED("13"),
    APPROVALED_NOT_PASS("14");

    private final String code;

    CalStateEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
