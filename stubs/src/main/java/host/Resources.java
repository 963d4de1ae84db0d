/*
 * Host stand-in: reads the JSON files that the main code ships on the class path (the registry,
 * entry tables, timelines, custom parameters, entity metadata).
 */
package host;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

public final class Resources {
    /** The file's object, keys in file order; an empty object where the class path has no such file. */
    public static JSONObject json(String name) {
        try (InputStream in = Resources.class.getClassLoader().getResourceAsStream(name)) {
            return in == null ? new JSONObject(true)
                    : JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8), Feature.OrderedField);
        } catch (IOException e) {
            throw new IllegalStateException(name + " can't be read", e);
        }
    }
}
