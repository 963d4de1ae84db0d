/*
 * Stand-in for the host platform's cache factory: local memory caches kept in-process, by account and name.
 */
package kd.bos.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class CacheFactory {
    private static final CacheFactory COMMON = new CacheFactory();
    private final Map<String, LocalMemoryCache> localCaches = new ConcurrentHashMap<>();

    public static CacheFactory getCommonCacheFactory() {
        return COMMON;
    }

    public LocalMemoryCache $getLocalMemoryCache(String accountId, String name) {
        return localCaches.computeIfAbsent(accountId + "/" + name, k -> new LocalMemoryCache());
    }
}
