/*
 * Stand-in for the payroll base library's operation kinds written to business data modify records.
 */
package kd.swc.hsbp.common.enums;

public enum BizDataOperateEnum {
    OPERATE_ADD("1", "新增"),
    OPERATE_MANUAL_ADD("2", "手工新增"),
    OPERATE_ITF_ADD("3", "接口新增"),
    OPERATE_MANUAL_UPDATE("4", "手工修改"),
    OPERATE_UPDATEBSED("5", "修改生效日期"),
    OPERATE_CALMODIFY("6", "核算修改"),
    OPERATE_CAL_UPDATE_GRP("7", "更新薪资核算组"),
    OPERATE_MANUAL_ABANDON("8", "手工废弃"),
    OPERATE_REJECT("9", "驳回");

    private final String code;
    private final String desc;

    BizDataOperateEnum(String code, String desc) {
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
