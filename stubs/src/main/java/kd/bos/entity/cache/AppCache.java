/*
 * Stand-in for the host platform's app cache: one in-process cache per key.
 */
package kd.bos.entity.cache;

import java.util.HashMap;
import java.util.Map;

public final class AppCache implements IAppCache {
    private static final Map<String, AppCache> CACHES = new HashMap<>();
    private final Map<String, Object> values = new HashMap<>();

    private AppCache() {
    }

    public static synchronized IAppCache get(String key) {
        return CACHES.computeIfAbsent(key, k -> new AppCache());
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
