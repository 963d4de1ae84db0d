/*
 * Stand-in for the payroll base library's database utilities: SQL runs on the in-memory store
 * (host.Sql).
 */
package kd.swc.hsbp.common.util;

import java.util.List;

import host.Sql;

public final class SWCDbUtil {
    private SWCDbUtil() {
    }

    public static void executeBatch(String route, String sql, List<Object[]> params) {
        for (Object[] param : params) {
            Sql.execute(sql, param);
        }
    }
}
