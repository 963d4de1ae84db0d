package kd.swc.hsas.common.enums;

/**
 * Error codes and messages of the payroll accounting application, carried in the ErrorCode of a
 * KDBizException so that callers can tell the errors apart.
 */
public enum HSASErrInfoEnum {
    COMMON_SYSTEM_ERROR("HSAS_COMMON_0001", "系统异常，请联系管理员。"),
    APPROVE_BILL_OVERVIEW_VALUE_OVERFLOW("HSAS_APPROVEBILL_0001", "审批单总览金额超出数值范围，无法生成审批单。");

    private final String errCode;
    private final String errMsg;

    HSASErrInfoEnum(String errCode, String errMsg) {
        this.errCode = errCode;
        this.errMsg = errMsg;
    }

    public String getErrCode() {
        return errCode;
    }

    public String getErrMsg() {
        return errMsg;
    }
}
