/*
 * Stand-in for the payroll base library's fields that a business data modify record names.
 */
package kd.swc.hsbp.common.enums;

public enum BizDataUpdateFieldEnum {
    STATUS("status", "数据状态"),
    STARTDATE("startdate", "生效日期"),
    ENDDATE("enddate", "失效日期"),
    PAYROLLGRP("payrollgroup", "薪资核算组");

    private final String code;
    private final String desc;

    BizDataUpdateFieldEnum(String code, String desc) {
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
