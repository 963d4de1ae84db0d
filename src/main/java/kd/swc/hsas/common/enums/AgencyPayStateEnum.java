/*
 * Whether a pay detail has been placed on an agency pay bill (hsas_paydetail.agencypaystate).
 */
package kd.swc.hsas.common.enums;

public enum AgencyPayStateEnum {
    NOT_GENERATE("0"),
    GENERATED("1");

    private final String code;

    AgencyPayStateEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
