/*
 * Stand-in for the payroll base library's constants: the database route of the payroll tables.
 */
package kd.swc.hsbp.common.constants;

public final class SWCConstants {
    public static final String SWC_ROUETE = "swc";
}
