/*
 * Stand-in for the payroll base library's cost constants.
 */
package kd.swc.hsbp.common.constants;

public final class SWCCostConstants {
    /** The cost adaption map object of payroll groups (pcs_costadaptionmap.mapobj). */
    public static final Long MAPOBJ_PAYROLLGROUP = 1010L;
}
