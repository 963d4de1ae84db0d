/*
 * Stand-in for the payroll base library's business status of tax source data.
 */
package kd.swc.hsbp.common.enums;

public enum TaxDataBizStatusEnum {
    NEW("1"),
    EXPORT("2");

    private final String code;

    TaxDataBizStatusEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
