/*
 * Stand-in for the host platform's validation context: the operation's metadata, which the host
 * stand-in doesn't have (an empty map).
 */
package kd.bos.entity.validate;

import java.util.HashMap;
import java.util.Map;

public class ValidateContext {
    private final Map<String, Object> operateMetaMap = new HashMap<>();

    public Map<String, Object> getOperateMetaMap() {
        return operateMetaMap;
    }
}
