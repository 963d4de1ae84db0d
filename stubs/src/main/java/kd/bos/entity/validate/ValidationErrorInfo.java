/*
 * Stand-in for the host platform's validation message: text, level, the record's id and its place
 * in the batch.
 */
package kd.bos.entity.validate;

import kd.bos.entity.operate.result.OperateErrorInfo;

public class ValidationErrorInfo extends OperateErrorInfo {
    private int dataEntityIndex = -1;

    public ValidationErrorInfo() {
    }

    public ValidationErrorInfo(Object pkValue, String errorLevel, String message) {
        super(pkValue, errorLevel, message);
    }

    /** The record's place in the operation's batch, -1 where a message names no record by place. */
    public int getDataEntityIndex() {
        return dataEntityIndex;
    }

    public void setDataEntityIndex(int dataEntityIndex) {
        this.dataEntityIndex = dataEntityIndex;
    }
}
