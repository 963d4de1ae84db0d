/*
 * Stand-in for the host platform's sharding filter kinds of a hint condition.
 */
package kd.bos.xdb.sharding.sql;

public enum FilterType {
    eq,
    in_range
}
