/*
 * Stand-in for the host platform's context that the validators of one operation share: the
 * messages of every validator run so far, the running one's included.
 */
package kd.bos.entity.validate;

public class ValidateContext {
    private final ValidateResultCollection validateResults = new ValidateResultCollection();

    public ValidateResultCollection getValidateResults() {
        return validateResults;
    }
}
