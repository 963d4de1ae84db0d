/*
 * Stand-in for the payroll base library's calculation state of a calculation person.
 */
package kd.swc.hsbp.common.enums;

public enum CalStateEnum {
    APPROVALED("7"),
    APPROVAL("9");

    private final String code;

    CalStateEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
