package kd.swc.hsas.common.enums;

/**
 * The approval bill operations that check the payroll group permission, by operate key, each with
 * the permission item it needs.
 */
public enum ApproveBillOperationEnum {
    SUBMIT("submit", "hsas_approvebill_submit"),
    UNSUBMIT("unsubmit", "hsas_approvebill_unsubmit"),
    DELETE("delete", "hsas_approvebill_delete"),
    ABANDON("abandon", "hsas_approvebill_abandon"),
    DISAPPROVE("disapprove", "hsas_approvebill_disapprove");

    private final String operateKey;
    private final String permItemId;

    ApproveBillOperationEnum(String operateKey, String permItemId) {
        this.operateKey = operateKey;
        this.permItemId = permItemId;
    }

    public String getPermItemId() {
        return permItemId;
    }

    /** The operation of the operate key, or null when the key is none of them. */
    public static ApproveBillOperationEnum getApproveBillOperationEnum(String operateKey) {
        for (ApproveBillOperationEnum value : values()) {
            if (value.operateKey.equals(operateKey)) {
                return value;
            }
        }
        return null;
    }
}
