/*
 * Stand-in for the HR base library's check of the environment the application is deployed in:
 * the system property host.xk marks the other cashier's environment.
 */
package kd.hr.hbp.common.util;

public final class HRXKUtils {
    public static boolean isXKEnvironment() {
        return Boolean.getBoolean("host.xk");
    }
}
