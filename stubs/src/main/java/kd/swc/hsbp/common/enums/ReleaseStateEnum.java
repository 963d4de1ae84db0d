/*
 * Stand-in for the payroll base library's salary slip release status (salarystatus).
 */
package kd.swc.hsbp.common.enums;

public enum ReleaseStateEnum {
    RELEASED("3"),
    RELEASEING("8");

    private final String code;

    ReleaseStateEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
