/*
 * Stand-in for the payroll base library's app cache: one in-process cache per key.
 */
package kd.swc.hsbp.common.cache;

import java.util.HashMap;
import java.util.Map;

public final class SWCAppCache implements ISWCAppCache {
    private static final Map<String, SWCAppCache> CACHES = new HashMap<>();
    private final Map<String, Object> values = new HashMap<>();

    private SWCAppCache() {
    }

    public static synchronized ISWCAppCache get(String key) {
        return CACHES.computeIfAbsent(key, k -> new SWCAppCache());
    }

    @Override
    public <T> T get(String key, Class<T> type) {
        return type.cast(values.get(key));
    }

    @Override
    public void put(String key, Object value) {
        values.put(key, value);
    }
}
