/*
 * Stand-in for the payroll base library's kinds of change to a business data row, as logged in
 * its modify records and sent to the data-intake service.
 */
package kd.swc.hsbp.common.enums;

public enum BizDataOperateEnum {
    OPERATE_ADD("1"),
    OPERATE_ITF_ADD("2"),
    OPERATE_MANUAL_ADD("3"),
    OPERATE_MANUAL_UPDATE("4"),
    OPERATE_UPDATEBSED("5"),
    OPERATE_REJECT("6"),
    OPERATE_MANUAL_ABANDON("7"),
    OPERATE_CALMODIFY("8"),
    OPERATE_CAL_UPDATE_GRP("9");

    private final String code;

    BizDataOperateEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
