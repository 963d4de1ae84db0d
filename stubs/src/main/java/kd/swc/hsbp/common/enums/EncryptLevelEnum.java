/*
 * Stand-in for the payroll base library's encryption strengths, with their key lengths in bits.
 */
package kd.swc.hsbp.common.enums;

public enum EncryptLevelEnum {
    ENCRYPT_LEVEL_HIGH(256);

    private final int keyBits;

    EncryptLevelEnum(int keyBits) {
        this.keyBits = keyBits;
    }

    public int getKeyBits() {
        return keyBits;
    }
}
