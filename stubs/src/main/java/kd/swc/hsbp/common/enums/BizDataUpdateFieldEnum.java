/*
 * Stand-in for the payroll base library's fields of a business data row whose changes are logged.
 */
package kd.swc.hsbp.common.enums;

public enum BizDataUpdateFieldEnum {
    STATUS("status"),
    STARTDATE("startdate"),
    ENDDATE("enddate"),
    PAYROLLGRP("payrollgroup");

    private final String code;

    BizDataUpdateFieldEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
