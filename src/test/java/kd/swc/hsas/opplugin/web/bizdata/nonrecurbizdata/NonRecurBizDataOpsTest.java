/*
 * Runs the non-recurring business data operations through the host on the example inputs: save,
 * reject and start-date update. It checks the messages, the stored rows, the modify records, the
 * host service calls and the retro events. Two tests blank or add one input value before running,
 * and check that whole batches are stopped or that sharded storage resaves rows in place.
 */
package kd.swc.hsas.opplugin.web.bizdata.nonrecurbizdata;

import static host.Run.all;
import static host.Run.example;
import static host.Run.runExample;
import static host.Run.stored;
import static host.Run.texts;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import host.Main;

/** The non-recurring business data ops as the host runs them, on the examples' inputs. */
public class NonRecurBizDataOpsTest {
    /**
     * Every test here stores its rows under this entity.
     */
    private static final String ENTITY = "hsas_nonrecurbizdata";

    @Test
    void saveCodesAndLinksANewRowToItsOwnRecordAndStopsBadValuesAndStoredRowsFromOtherSources() {
        JSONObject out = Main.run(example("bizdata-nr-save.json"));
        // One stored row is refused as not modifiable. The three Bob messages cover a value
        // outside the item's range, a recurring item used here and an end date before the start.
        assertEquals(List.of("仅支持“数据来源”为“手工新增”、“数据状态”为“可用”且未被使用的数据修改。", "Bob：“Bonus”的值需在业务项目的最大最小值范围内。",
                "Bob：“Rent”为循环业务项目，请在循环业务数据列表中操作导入。", "Bob：“Bonus”失效日期需≥生效日期。"), texts(out));
        // Stored row 500 is left unlinked, with bizdatarecord 0.
        assertEquals(0L, stored(out, ENTITY, 500).getLongValue("bizdatarecord"));
        JSONArray rows = all(out, ENTITY);
        assertEquals(2, rows.size());
        JSONObject created = rows.getJSONObject(1);
        assertEquals("HSAS000001|C|1|150.50", String.join("|", created.getString("identifynumber"), created.getString("status"),
                created.getString("datasources"), created.getString("datavalue")));
        // The new row's bizdatarecord is the negative of its own id, so if the id were 7 the link
        // would be -7.
        assertEquals(-created.getLongValue("id"), created.getLongValue("bizdatarecord"));
    }

    @Test
    void rejectMarksRowsLogsThemAndReportsFrontEndRowsToIntake() {
        JSONObject out = Main.run(example("bizdata-nr-reject.json"));
        // BD502 is refused as not from the front end, and BD503 as already used. Only BD501 is
        // rejected.
        assertEquals(List.of("BD502：业务数据来源不为前端提报，驳回失败。", "BD503：业务数据已被使用，驳回失败。"), texts(out));
        JSONObject rejected = stored(out, ENTITY, 501);
        assertEquals("R", rejected.getString("status"));
        assertEquals("Wrong amount", rejected.getString("opreason"));
        assertEquals("C", stored(out, ENTITY, 502).getString("status"));
        // The single record logs BD501 turned to rejected, under its admin org 41.
        JSONObject rec = all(out, "hsas_bizdatamodifyrecord").getJSONObject(0);
        assertEquals(1, all(out, "hsas_bizdatamodifyrecord").size());
        assertEquals("已驳回", rec.getString("afterupdate"));
        assertEquals(41L, rec.getJSONObject("adminorg").getLongValue("id"));
        JSONObject call = all(out, "host_servicecall").getJSONObject(0);
        assertEquals("updateBizData", call.getString("method"));
        // params is read as text and parsed again, so the check holds whether it is stored as text
        // or as an array.
        assertEquals("BD501", JSON.parseArray(call.getString("params")).getJSONArray(0).getJSONObject(0).getString("bizdatacode"));
    }

    @Test
    void rejectWithoutAReasonStopsEveryRowOfTheBatch() {
        JSONObject out = runExample("bizdata-nr-reject.json", "opreason", "");
        // A missing reason stops all three rows, including BD501, which stays "C".
        assertEquals(List.of("BD501：请填写驳回说明。", "BD502：请填写驳回说明。", "BD503：请填写驳回说明。"), texts(out));
        assertEquals("C", stored(out, ENTITY, 501).getString("status"));
    }

    @Test
    void updateBsedMovesStartLogsTheOldDateAndRaisesRetroEventOnlyWhereTheItemListens() {
        JSONObject out = Main.run(example("bizdata-nr-bsed.json"));
        // BD502 has the same date, and BD503 is not available or already used.
        assertEquals(List.of("BD502：生效日期无变化。", "BD503：仅支持状态为“可用”且使用次数=0的数据更新生效日期。"), texts(out));
        JSONObject moved = stored(out, ENTITY, 501);
        assertEquals("2024-03-15", moved.getString("startdate"));
        // updatetimes ends at 2 on row 501.
        assertEquals(2, moved.getIntValue("updatetimes"));
        JSONObject rec = all(out, "hsas_bizdatamodifyrecord").getJSONObject(0);
        assertEquals("2024-03-01", rec.getString("beforeupdate"));
        assertEquals("2024-03-15", rec.getString("afterupdate"));
        assertEquals(1, all(out, "hsas_retroevent").size());
        JSONObject event = all(out, "hsas_retroevent").getJSONObject(0);
        // The retro date is the old start 2024-03-01, the earlier of the two dates. Only row 501
        // raises one, as its item listens.
        assertEquals("2024-03-01", event.getString("retrodate"));
        assertEquals(501L, event.getLongValue("dataid"));
    }

    @Test
    void updateBsedOnShardedTableResavesTheRowUnderItsId() {
        JSONObject input = example("bizdata-nr-bsed.json");
        // configstatus "2" on this entity's shard config makes the host resave the row under its
        // id.
        input.getJSONObject("data").put("bos_cbs_shard_config",
                JSON.parseArray("[{\"id\":1,\"entitynumber\":\"hsas_nonrecurbizdata\",\"configstatus\":\"2\"}]"));
        JSONObject out = Main.run(input);
        JSONObject moved = stored(out, ENTITY, 501);
        assertEquals("2024-03-15", moved.getString("startdate"));
        assertEquals(2, moved.getIntValue("updatetimes"));
        assertEquals("2024-03-01", all(out, "hsas_bizdatamodifyrecord").getJSONObject(0).getString("beforeupdate"));
        // The row count stays at 4, so the resave replaces row 501 rather than adding a copy.
        assertEquals(4, all(out, ENTITY).size());
    }
}
