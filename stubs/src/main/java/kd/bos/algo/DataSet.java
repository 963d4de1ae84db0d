/*
 * Stand-in for the host platform's data set: the rows of a query, read once in order.
 */
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class DataSet implements Iterator<Row>, Iterable<Row>, AutoCloseable {
    private final Iterator<Map<String, Object>> rows;

    public DataSet(List<Map<String, Object>> rows) {
        this.rows = rows.iterator();
    }

    /** The rows not yet read, each distinct one once. */
    public DataSet distinct() {
        Set<Map<String, Object>> unique = new LinkedHashSet<>();
        rows.forEachRemaining(unique::add);
        return new DataSet(new ArrayList<>(unique));
    }

    /** The data set itself, read once. */
    @Override
    public Iterator<Row> iterator() {
        return this;
    }

    @Override
    public boolean hasNext() {
        return rows.hasNext();
    }

    @Override
    public Row next() {
        return new Row(rows.next());
    }

    @Override
    public void close() {
    }
}
