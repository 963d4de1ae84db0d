/*
 * Stand-in for the payroll base library's database utilities: SQL runs on the in-memory store.
 */
package kd.swc.hsbp.common.util;

import host.Sql;

public final class SWCDbUtil {
    private SWCDbUtil() {
    }

    /** Runs an update statement with its parameters; returns the number of rows changed. */
    public static int update(String route, String sql, Object[] params) {
        return Sql.update(sql, params);
    }
}
