/*
 * Stand-in for the host platform's log: lines go to standard error.
 */
package kd.bos.logging;

public interface Log {
    void info(String message, Object... args);

    void error(String message, Object... args);
}
