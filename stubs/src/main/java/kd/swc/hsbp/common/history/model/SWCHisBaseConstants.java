/*
 * Stand-in for the payroll base library's history model constants. Data statuses of a version:
 * "1" in force, "0" expired (both valid), "-3" valid but not yet in force, "-2" discarded.
 */
package kd.swc.hsbp.common.history.model;

import java.util.ArrayList;
import java.util.Arrays;

public final class SWCHisBaseConstants {
    /** A new list on each call: callers add to it. */
    public static ArrayList<String> getValidStatus() {
        return new ArrayList<>(Arrays.asList("1", "0"));
    }
}
