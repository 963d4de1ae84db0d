package kd.swc.hsas.opplugin.web.bizdata.nonrecurbizdata;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import host.Main;

/** The non-recurring business data ops as the host runs them, on the examples' inputs. */
public class NonRecurBizDataOpsTest {
    private static final String ENTITY = "hsas_nonrecurbizdata";

    public static JSONObject input(String example) throws IOException {
        return JSON.parseObject(Files.readString(Path.of("src/test/resources/examples", example)));
    }

    public static List<String> messages(JSONObject out) {
        return out.getJSONObject("result").getJSONArray("messages").stream()
                .map(m -> ((JSONObject) m).getString("message")).collect(Collectors.toList());
    }

    public static JSONArray stored(JSONObject out, String entity) {
        JSONArray rows = out.getJSONObject("store").getJSONArray(entity);
        return rows == null ? new JSONArray() : rows;
    }

    public static JSONObject stored(JSONObject out, String entity, long id) {
        return stored(out, entity).stream().map(r -> (JSONObject) r).filter(r -> r.getLongValue("id") == id).findFirst().orElse(null);
    }

    @Test
    void saveLinksEachRowToItsOwnRecordAndStopsBadValues() throws IOException {
        JSONObject out = Main.run(input("bizdata-nr-save.json"));
        assertEquals(List.of("Bob：“Bonus”的值需在业务项目的最大最小值范围内。", "Bob：“Rent”为循环业务项目，请在循环业务数据列表中操作导入。",
                "Bob：“Bonus”失效日期需≥生效日期。"), messages(out));
        assertEquals(-500L, stored(out, ENTITY, 500).getLongValue("bizdatarecord"));
        JSONArray rows = stored(out, ENTITY);
        assertEquals(2, rows.size());
        JSONObject created = rows.getJSONObject(1);
        assertEquals("BD1", created.getString("identifynumber"));
        assertEquals(-created.getLongValue("id"), created.getLongValue("bizdatarecord"));
    }

    @Test
    void rejectMarksRowsLogsThemAndReportsFrontEndRowsToIntake() throws IOException {
        JSONObject out = Main.run(input("bizdata-nr-reject.json"));
        assertEquals(List.of("BD502：业务数据来源不为前端提报，驳回失败。", "BD503：业务数据已被使用，驳回失败。"), messages(out));
        JSONObject rejected = stored(out, ENTITY, 501);
        assertEquals("R", rejected.getString("status"));
        assertEquals("Wrong amount", rejected.getString("opreason"));
        assertEquals("C", stored(out, ENTITY, 502).getString("status"));
        JSONObject rec = stored(out, "hsas_bizdatamodifyrecord").getJSONObject(0);
        assertEquals(1, stored(out, "hsas_bizdatamodifyrecord").size());
        assertEquals("已驳回", rec.getString("afterupdate"));
        assertEquals(41L, rec.getJSONObject("adminorg").getLongValue("id"));
        JSONObject call = stored(out, "host_servicecall").getJSONObject(0);
        assertEquals("updateBizData", call.getString("method"));
        assertEquals("BD501", JSON.parseArray(call.getString("params")).getJSONArray(0).getJSONObject(0).getString("bizdatacode"));
    }

    @Test
    void updateBsedMovesStartLogsTheOldDateAndRaisesRetroEvent() throws IOException {
        JSONObject out = Main.run(input("bizdata-nr-bsed.json"));
        assertEquals(List.of("BD502：生效日期无变化。", "BD503：仅支持状态为“可用”且使用次数=0的数据更新生效日期。"), messages(out));
        JSONObject moved = stored(out, ENTITY, 501);
        assertEquals("2024-03-15", moved.getString("startdate"));
        assertEquals(2, moved.getIntValue("updatetimes"));
        JSONObject rec = stored(out, "hsas_bizdatamodifyrecord").getJSONObject(0);
        assertEquals("2024-03-01", rec.getString("beforeupdate"));
        assertEquals("2024-03-15", rec.getString("afterupdate"));
        JSONObject event = stored(out, "hsas_retroevent").getJSONObject(0);
        assertEquals("2024-03-01", event.getString("retrodate"));
        assertEquals(501L, event.getLongValue("dataid"));
    }

    @Test
    void updateBsedOnShardedTableResavesTheRowUnderItsId() throws IOException {
        JSONObject input = input("bizdata-nr-bsed.json");
        input.getJSONObject("data").put("bos_cbs_shard_config",
                JSON.parseArray("[{\"id\":1,\"entitynumber\":\"hsas_nonrecurbizdata\",\"configstatus\":\"2\"}]"));
        JSONObject out = Main.run(input);
        JSONObject moved = stored(out, ENTITY, 501);
        assertEquals("2024-03-15", moved.getString("startdate"));
        assertEquals(2, moved.getIntValue("updatetimes"));
        assertEquals("2024-03-01", stored(out, "hsas_bizdatamodifyrecord").getJSONObject(0).getString("beforeupdate"));
        assertEquals(3, stored(out, ENTITY).size());
    }
}
