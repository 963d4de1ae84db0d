/*
 * Stand-in for the payroll base library's cost helper: whether cost accounting is enabled, from
 * the system property host.cost (default on).
 */
package kd.swc.hsbp.business.cost;

public final class CostHelper {
    public static boolean isEnableCost() {
        return Boolean.parseBoolean(System.getProperty("host.cost", "true"));
    }
}
