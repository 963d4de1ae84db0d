/*
 * Stand-in for the payroll base library's application cache: each region's values are kept as
 * records of the store's swc_appcache entity ({region, key, value}), so a start file can seed what
 * a page put there and the dump shows what the operation left.
 */
package kd.swc.hsbp.common.cache;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public final class SWCAppCache implements ISWCAppCache {
    private static final String ENTITY = "swc_appcache";
    private final String region;

    private SWCAppCache(String region) {
        this.region = region;
    }

    public static ISWCAppCache get(String region) {
        return new SWCAppCache(region);
    }

    private DynamicObject find(String key) {
        QFilter filter = new QFilter("region", "=", region).and("key", "=", key);
        return BusinessDataServiceHelper.loadSingleFromCache(ENTITY, null, new QFilter[] {filter});
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T get(String key, Class<T> type) {
        DynamicObject row = find(key);
        Object value = row == null ? null : row.get("value");
        if (value instanceof Collection && Set.class.isAssignableFrom(type)) {
            return (T) new HashSet<Object>((Collection<?>) value);
        }
        if (value instanceof Map && Map.class.isAssignableFrom(type)) {
            return (T) new LinkedHashMap<Object, Object>((Map<?, ?>) value);
        }
        if (value != null && type == String.class) {
            return (T) value.toString();
        }
        return (T) value;
    }

    @Override
    public void put(String key, Object value) {
        DynamicObject row = find(key);
        if (row == null) {
            row = new DynamicObject(new DynamicObjectType(ENTITY));
            row.set("region", region);
            row.set("key", key);
        }
        row.set("value", value instanceof Collection ? new ArrayList<Object>((Collection<?>) value)
                : value instanceof Map ? new LinkedHashMap<Object, Object>((Map<?, ?>) value) : value);
        Store.save(row);
    }

    @Override
    public void remove(String key) {
        DynamicObject row = find(key);
        if (row != null) {
            Store.delete(ENTITY, row.getPkValue());
        }
    }
}
