/*
 * Stand-in for the host platform's system parameter service: the custom parameters are those that
 * customparams.json on the class path ({key: value}) ships.
 */
package kd.bos.servicehelper.parameter;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.entity.param.CustomParam;

public final class SystemParamServiceHelper {
    /** The asked keys that are set, with their values as text. */
    public static Map<String, String> loadCustomParameterFromCache(CustomParam customParam) {
        JSONObject params;
        try (InputStream in = SystemParamServiceHelper.class.getClassLoader().getResourceAsStream("customparams.json")) {
            params = in == null ? new JSONObject() : JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new IllegalStateException("customparams.json can't be read", e);
        }
        Map<String, String> values = new HashMap<>(16);
        for (String key : customParam.getSearchKeySet()) {
            if (params.containsKey(key)) {
                values.put(key, params.getString(key));
            }
        }
        return values;
    }
}
