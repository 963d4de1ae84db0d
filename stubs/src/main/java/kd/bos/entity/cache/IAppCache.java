/*
 * Stand-in for the host platform's app cache of one key (a page): values by name.
 */
package kd.bos.entity.cache;

public interface IAppCache {
    <T> T get(String key, Class<T> type);

    void put(String key, Object value);
}
