/*
 * Stand-in for the host platform's message levels of validation; both stop the record.
 */
package kd.bos.entity.validate;

public enum ErrorLevel {
    Error,
    FatalError
}
