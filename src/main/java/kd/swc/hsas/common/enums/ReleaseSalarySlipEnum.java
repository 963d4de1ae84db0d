/*
 * When a calculation task releases its salary slips (hsas_calpayrolltask.releasesalaryslip).
 */
package kd.swc.hsas.common.enums;

public enum ReleaseSalarySlipEnum {
    /** 审核后发布工资条 */
    AUDIT("1");

    private final String code;

    ReleaseSalarySlipEnum(String code) {
        this.code = code;
    }

    /** The setting of the code, or null. */
    public static ReleaseSalarySlipEnum getByCode(String code) {
        for (ReleaseSalarySlipEnum value : values()) {
            if (value.code.equals(code)) {
                return value;
            }
        }
        return null;
    }
}
