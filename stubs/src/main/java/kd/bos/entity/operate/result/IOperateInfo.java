/*
 * Stand-in for the host platform's message of an operation: text, level and the record it is on.
 */
package kd.bos.entity.operate.result;

public interface IOperateInfo {
    String getMessage();

    String getErrorLevel();

    Object getPkValue();
}
