/*
 * Stand-in for the payroll base library's encryption families.
 */
package kd.swc.hsbp.common.enums;

public enum EncryptTypeEnum {
    ENCRYPT_TYPE_INTERNATIONAL
}
