/*
 * Stand-in for the payroll base library's database utility: SQL through host.Sql on the store.
 */
package kd.swc.hsbp.common.util;

import host.Sql;
import kd.bos.algo.DataSet;

public final class SWCDbUtil {
    private SWCDbUtil() {
    }

    public static DataSet queryDataSet(String algoKey, String route, String sql, Object[] params) {
        return new DataSet(Sql.query(sql, params));
    }
}
