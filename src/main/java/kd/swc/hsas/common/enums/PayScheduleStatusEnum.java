/*
 * Maps each pay schedule status to the string code it is stored as, codes 1 to 3, with none using
 * 0.
 */
package kd.swc.hsas.common.enums;

/**
 * 薪酬周期状态：未开始、进行中、已完成
 */
public enum PayScheduleStatusEnum {
    UNSTARTED("1"),
    PROCESSING("2"),
    FINISHED("3");

    private final String code;

    PayScheduleStatusEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
