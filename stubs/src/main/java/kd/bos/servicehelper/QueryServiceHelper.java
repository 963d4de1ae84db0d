/*
 * Stand-in for the host platform's query service, on the in-memory store: flat rows of the
 * selected fields.
 */
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import host.Query;
import kd.bos.algo.DataSet;
import kd.bos.orm.query.QFilter;

public final class QueryServiceHelper {
    public static DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBy) {
        List<Map<String, Object>> rows = new ArrayList<>();
        Query.rows(entityName, selectFields, filters, orderBy).forEach(row -> rows.add(row.getValues()));
        return new DataSet(rows);
    }
}
