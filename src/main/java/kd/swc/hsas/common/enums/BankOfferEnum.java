/*
 * The bank offer status of a pay detail (hsas_paydetail.bankofferstatus): not exported, exported
 * to a bank offer file, that export invalided, or being exported.
 */
package kd.swc.hsas.common.enums;

import java.util.Arrays;
import java.util.List;

public enum BankOfferEnum {
    NOT_EXPORT("0"),
    EXPORTED("1"),
    INVALIDED("2"),
    EXPORTING("3");

    private final String code;

    BankOfferEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    /** The statuses a pay detail may be paid again from: no bank offer file holds it. */
    public static List<String> getBankOfferArray() {
        return Arrays.asList(NOT_EXPORT.getCode(), INVALIDED.getCode());
    }
}
