/*
 * Stand-in for the host platform's interaction answers: sponsor to answer ("Yes"/"No"), read from
 * the option variable interactionconfirmresult as a JSON object.
 */
package kd.bos.entity.operate.interaction;

import java.util.LinkedHashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

public class InteractionConfirmResult {
    private final Map<String, String> results = new LinkedHashMap<>();

    public static InteractionConfirmResult fromJsonString(String json) {
        InteractionConfirmResult result = new InteractionConfirmResult();
        if (json != null && !json.trim().isEmpty()) {
            JSONObject answers = JSON.parseObject(json);
            answers.forEach((sponsor, answer) -> result.results.put(sponsor, String.valueOf(answer)));
        }
        return result;
    }

    public Map<String, String> getResults() {
        return results;
    }
}
