/*
 * Constants of payroll scenes.
 */
package kd.swc.hsas.business.payrollscene.constant;

public final class SWCPayRollSceneConstant {

    /** The preset post-calculation scheme of a common salary payment (hsas_aftercaltype). */
    public static final Long COMMON_SCHEME_ID = 1010L;
}
