package kd.swc.hsas.opplugin.web.cal;

import java.util.List;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import host.Main;

/** Runs one operation through the start (single quotes stand for double) and reads its result and store. */
public final class CalRun {
    public final JSONObject out;

    public CalRun(String data, String operate) {
        out = Main.run(JSON.parseObject(("{'data':" + data + ",'operate':" + operate + "}").replace('\'', '"')));
    }

    public boolean success() {
        return out.getJSONObject("result").getBooleanValue("success");
    }

    /** Each message as "index:text" (pkValue where the message has no index). */
    public List<String> messages() {
        return out.getJSONObject("result").getJSONArray("messages").stream().map(m -> (JSONObject) m)
            .map(m -> (m.containsKey("index") ? m.get("index") : m.get("pkValue")) + ":" + m.getString("message")).toList();
    }

    public JSONArray all(String entity) {
        JSONArray rows = out.getJSONObject("store").getJSONArray(entity);
        return rows == null ? new JSONArray() : rows;
    }

    public JSONObject stored(String entity, long id) {
        return all(entity).stream().map(r -> (JSONObject) r).filter(r -> r.getLongValue("id") == id).findFirst().orElse(null);
    }
}
