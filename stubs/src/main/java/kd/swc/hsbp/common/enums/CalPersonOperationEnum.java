/*
 * Stand-in for the payroll base library's operations on calculation persons, by operation key.
 */
package kd.swc.hsbp.common.enums;

public enum CalPersonOperationEnum {
    OP_APPROVE("approve", "审批"),
    OP_DISAPPROVE("disapprove", "反审批"),
    OP_CREATEAPPROVE("createapprovebill", "生成审批单"),
    OP_DELDETAIL("deletepaydetail", "删除发放明细"),
    OP_DELCOSTALLOT("donothing_delcostallot", "删除成本分配"),
    OP_DELETE("delete", "删除"),
    OP_ABANDON("abandon", "废弃"),
    OP_REFRESH("refresh", "刷新");

    private final String operationKey;
    private final String operationName;

    CalPersonOperationEnum(String operationKey, String operationName) {
        this.operationKey = operationKey;
        this.operationName = operationName;
    }

    public String getOperationKey() {
        return operationKey;
    }

    public String getOperationName() {
        return operationName;
    }

    /** The operation of the key, or null. */
    public static CalPersonOperationEnum getCalOperationEnum(String operationKey) {
        for (CalPersonOperationEnum value : values()) {
            if (value.operationKey.equals(operationKey)) {
                return value;
            }
        }
        return null;
    }
}
