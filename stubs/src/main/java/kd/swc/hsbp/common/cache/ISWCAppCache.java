/*
 * Stand-in for the payroll base library's app cache of one key (a page): values by name.
 */
package kd.swc.hsbp.common.cache;

public interface ISWCAppCache {
    <T> T get(String key, Class<T> type);

    void put(String key, Object value);
}
