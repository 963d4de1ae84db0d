/*
 * Stand-in for the payroll base library's common constants.
 */
package kd.swc.hsbp.common.constants;

public final class SWCBaseConstants {
    /** The id of the country China in the country base data. */
    public static final long COUNTRY_ID_CHINA = 1000001L;
}
