/*
 * Stand-in for the payroll base library's sources of a business data row (the datasources field).
 */
package kd.swc.hsbp.common.enums;

public enum BizDataRecordDataSourceEnum {
    FRONT_END_INTEGRATION("2"),
    FRONT_END_SUBMIT("3");

    private final String code;

    BizDataRecordDataSourceEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
