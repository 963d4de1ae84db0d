/*
 * Host stand-in: the start. Loads a JSON file ({"data": {entity: [records]}, "operate": {"entity",
 * "key", "ids", "rows", "option"}}) into the store, runs the operation as the host would, and
 * prints the result and then every entity in the store as JSON.
 */
package host;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.alibaba.fastjson.serializer.SerializerFeature;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.service.operation.OperationServiceImpl;

public final class Main {
    public static void main(String[] args) throws Exception {
        if (args.length != 1) {
            System.err.println("usage: host.Main <file.json>");
            System.exit(2);
        }
        JSONObject input = JSON.parseObject(Files.readString(Path.of(args[0]), StandardCharsets.UTF_8), Feature.OrderedField);
        System.out.println(JSON.toJSONString(run(input), SerializerFeature.PrettyFormat, SerializerFeature.WriteMapNullValue));
    }

    /** Seeds the store, runs the operation and returns {"result": …, "store": …}. */
    public static JSONObject run(JSONObject input) {
        Store.clear();
        if (input.containsKey("data")) {
            Store.loadJson(input.getJSONObject("data"));
        }
        JSONObject operate = input.getJSONObject("operate");
        String entity = operate.getString("entity");
        List<DynamicObject> records = new ArrayList<>();
        if (operate.containsKey("ids")) {
            for (Object id : operate.getJSONArray("ids")) {
                DynamicObject record = Store.load(entity, id);
                if (record == null) {
                    throw new IllegalArgumentException(entity + " has no record " + id);
                }
                records.add(record);
            }
        }
        if (operate.containsKey("rows")) {
            for (Object row : operate.getJSONArray("rows")) {
                records.add(Store.resolve(Store.fromJson(entity, (JSONObject) row), 2));
            }
        }
        OperateOption option = OperateOption.create();
        JSONObject variables = operate.getJSONObject("option");
        if (variables != null) {
            variables.forEach((name, value) -> option.setVariableValue(name, String.valueOf(value)));
        }
        OperationResult result = new OperationServiceImpl().localInvokeOperation(operate.getString("key"),
                records.toArray(new DynamicObject[0]), option);
        JSONObject out = new JSONObject(true);
        out.put("result", Operations.toJson(result));
        out.put("store", Store.toJson());
        return out;
    }
}
