/*
 * Stand-in for the host platform's sharding hint: while it is set, the store's queries on the
 * table's entity see only the rows that lie in the hinted shards (the rows whose sharding column
 * meets the conditions); closing it removes the hint.
 */
package kd.bos.xdb.hint;

import host.Query;
import kd.bos.orm.query.QFilter;
import kd.bos.xdb.sharding.sql.FilterType;

public class ShardingHintContext implements AutoCloseable {
    private final String entity;

    private ShardingHintContext(String entity) {
        this.entity = entity;
    }

    public static ShardingHintContext createAndSet(String table, HintCondition[] conditions) {
        String entity = table.startsWith("t_") ? table.substring(2) : table;
        QFilter hint = null;
        for (HintCondition condition : conditions) {
            String field = condition.getField().startsWith("f") ? condition.getField().substring(1) : condition.getField();
            QFilter filter = new QFilter(field, condition.getFilterType() == FilterType.in_range ? "in" : "=", condition.getValue());
            hint = hint == null ? filter : hint.and(filter);
        }
        Query.setHint(entity, hint);
        return new ShardingHintContext(entity);
    }

    @Override
    public void close() {
        Query.setHint(entity, null);
    }
}
