/*
 * Stand-in for the host platform's messages of one validator in an operation.
 */
package kd.bos.entity.validate;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.operate.result.OperateErrorInfo;

public class ValidateResult {
    private final List<? extends OperateErrorInfo> errors;

    public ValidateResult(List<? extends OperateErrorInfo> errors) {
        this.errors = errors;
    }

    /** The messages themselves, so a change to one is a change to the operation's message. */
    public List<OperateErrorInfo> getAllErrorInfo() {
        return new ArrayList<>(errors);
    }
}
