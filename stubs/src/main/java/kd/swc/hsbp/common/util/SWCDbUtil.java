/*
 * Stand-in for the payroll base library's SQL utilities: statements run through host.Sql on the
 * in-memory store.
 */
package kd.swc.hsbp.common.util;

import java.util.List;

import host.Sql;
import kd.bos.algo.DataSet;

public final class SWCDbUtil {
    public static DataSet queryDataSet(String algoKey, String routeKey, String sql, Object[] params) {
        return new DataSet(Sql.select(sql, params));
    }

    public static int update(String routeKey, String sql, Object[] params) {
        return Sql.execute(sql, params);
    }

    public static void executeBatch(String routeKey, String sql, List<Object[]> paramsList) {
        for (Object[] params : paramsList) {
            Sql.execute(sql, params);
        }
    }
}
