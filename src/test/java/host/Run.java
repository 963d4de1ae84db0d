package host;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

/** Test support: runs one operation through the start and reads its result and the printed store. */
public final class Run {
    private Run() {
    }

    /** Runs {"data": data, "operate": operate}; single quotes stand for double; data may leave out its outer braces. */
    public static JSONObject run(String data, String operate) {
        String seed = data.trim().startsWith("{") ? data : "{" + data + "}";
        return Main.run(JSON.parseObject(("{'data':" + seed + ",'operate':" + operate + "}").replace('\'', '"')));
    }

    /** A JSON file of the test resources, such as an example input ("/examples/…"). */
    public static JSONObject resource(String path) {
        try (InputStream in = Run.class.getResourceAsStream(path)) {
            return JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The example input src/test/resources/examples/name. */
    public static JSONObject example(String name) {
        return resource("/examples/" + name);
    }

    /** Runs the example input src/test/resources/examples/name with one option variable set to the value. */
    public static JSONObject runExample(String name, String option, String value) {
        JSONObject in = example(name);
        in.getJSONObject("operate").getJSONObject("option").put(option, value);
        return Main.run(in);
    }

    public static JSONObject result(JSONObject out) {
        return out.getJSONObject("result");
    }

    public static boolean success(JSONObject out) {
        return result(out).getBooleanValue("success");
    }

    public static JSONArray messages(JSONObject out) {
        return result(out).getJSONArray("messages");
    }

    /** Each message's text. */
    public static List<String> texts(JSONObject out) {
        return messages(out).stream().map(m -> ((JSONObject) m).getString("message")).toList();
    }

    /** Each message as "index:text" (the pkValue where it has no index). */
    public static List<String> indexed(JSONObject out) {
        return messages(out).stream().map(m -> (JSONObject) m)
                .map(m -> (m.containsKey("index") ? m.get("index") : m.get("pkValue")) + ":" + m.getString("message")).toList();
    }

    /** The stored records of the entity (empty where it has none). */
    public static JSONArray all(JSONObject out, String entity) {
        JSONArray rows = out.getJSONObject("store").getJSONArray(entity);
        return rows == null ? new JSONArray() : rows;
    }

    public static JSONObject stored(JSONObject out, String entity, long id) {
        return all(out, entity).stream().map(r -> (JSONObject) r).filter(r -> r.getLongValue("id") == id).findFirst().orElse(null);
    }
}
