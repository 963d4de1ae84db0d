/*
 * Stand-in for the host platform's interaction context: the confirm form a plug-in asks the
 * client to show, with its parameters.
 */
package kd.bos.entity.operate.interaction;

import java.util.LinkedHashMap;
import java.util.Map;

public class InteractionContext {
    private String custShowFormId;
    private final Map<String, Object> custShowParameter = new LinkedHashMap<>();

    public String getCustShowFormId() {
        return custShowFormId;
    }

    public void setCustShowFormId(String custShowFormId) {
        this.custShowFormId = custShowFormId;
    }

    public Map<String, Object> getCustShowParameter() {
        return custShowParameter;
    }
}
