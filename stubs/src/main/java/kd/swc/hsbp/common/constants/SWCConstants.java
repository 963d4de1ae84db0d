/*
 * Stand-in for the payroll base library's constants.
 */
package kd.swc.hsbp.common.constants;

public final class SWCConstants {
    /** The database route of the payroll tables. */
    public static final String SWC_ROUETE = "swc";

    private SWCConstants() {
    }
}
