/*
 * Stand-in for the payroll base library's data types of salary items (hsbs_datatype ids).
 */
package kd.swc.hsbp.common.enums;

public enum DataTypeEnum {
    AMOUNT(1020L),
    LONG(1040L);

    private final long dbId;

    DataTypeEnum(long dbId) {
        this.dbId = dbId;
    }

    public long getDbId() {
        return dbId;
    }
}
