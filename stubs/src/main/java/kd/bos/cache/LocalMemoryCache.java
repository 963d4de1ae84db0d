/*
 * Stand-in for the host platform's local memory cache: a map held in-process.
 */
package kd.bos.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class LocalMemoryCache {
    private final Map<String, Object> values = new ConcurrentHashMap<>();

    public void clear() {
        values.clear();
    }
}
