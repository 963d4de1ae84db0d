/*
 * Stand-in for the host platform's system parameter service: the custom parameters are those that
 * customparams.json on the class path ({key: value}) ships.
 */
package kd.bos.servicehelper.parameter;

import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import host.Resources;
import kd.bos.entity.param.CustomParam;

public final class SystemParamServiceHelper {
    /** The asked keys that are set, with their values as text. */
    public static Map<String, String> loadCustomParameterFromCache(CustomParam customParam) {
        JSONObject params = Resources.json("customparams.json");
        Map<String, String> values = new HashMap<>(16);
        for (String key : customParam.getSearchKeySet()) {
            if (params.containsKey(key)) {
                values.put(key, params.getString(key));
            }
        }
        return values;
    }
}
