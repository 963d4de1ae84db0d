/*
 * Stand-in for the host platform's data set: the flat rows of a query, in memory.
 */
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

public class DataSet implements Iterable<Row>, AutoCloseable {
    private final List<DynamicObject> rows;

    public DataSet(List<DynamicObject> rows) {
        this.rows = rows;
    }

    /** The rows with equal values kept once. */
    public DataSet distinct() {
        Map<String, DynamicObject> unique = new LinkedHashMap<>();
        for (DynamicObject row : rows) {
            unique.putIfAbsent(row.getValues().toString(), row);
        }
        return new DataSet(new ArrayList<>(unique.values()));
    }

    @Override
    public Iterator<Row> iterator() {
        return rows.stream().map(Row::new).iterator();
    }

    @Override
    public void close() {
    }
}
