/*
 * Stand-in for the host platform's query service, on the in-memory store: flat rows of the
 * selected fields.
 */
package kd.bos.servicehelper;

import java.util.ArrayList;

import host.Query;
import kd.bos.algo.DataSet;
import kd.bos.orm.query.QFilter;

public final class QueryServiceHelper {
    private QueryServiceHelper() {
    }

    public static DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBy) {
        return new DataSet(new ArrayList<>(Query.rows(entityName, selectFields, filters, orderBy)));
    }
}
