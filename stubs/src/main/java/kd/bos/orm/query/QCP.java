/*
 * Stand-in for the host platform's compare names used with QFilter.
 */
package kd.bos.orm.query;

public final class QCP {
    public static final String equals = "=";
    public static final String in = "in";
}
