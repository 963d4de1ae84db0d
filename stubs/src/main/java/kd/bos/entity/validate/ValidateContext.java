/*
 * Stand-in for the host platform's context that the validators of one operation share: the
 * messages of every validator run so far, the running one's included, and the operation's
 * metadata, which the host stand-in doesn't have (an empty map).
 */
package kd.bos.entity.validate;

import java.util.HashMap;
import java.util.Map;

public class ValidateContext {
    private final ValidateResultCollection validateResults = new ValidateResultCollection();
    private final Map<String, Object> operateMetaMap = new HashMap<>();

    public Map<String, Object> getOperateMetaMap() {
        return operateMetaMap;
    }

    public ValidateResultCollection getValidateResults() {
        return validateResults;
    }
}
