/*
 * Runs the recurring business data operations through the host: save, with its payroll group
 * check, a date update and delete. Save must cut older versions that overlap, mark versions it
 * covers as deleted, and refuse rows whose group conflicts or whose range would fall in the middle
 * of one. line flattens a modify record to field, before, after and source number, so that one
 * string assertion covers it. The date update test copies stored rows and edits them as the
 * request.
 */
package kd.swc.hsas.opplugin.web.bizdata.recurbizdata;

import static host.Run.all;
import static host.Run.example;
import static host.Run.result;
import static host.Run.stored;
import static host.Run.texts;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import host.Main;

/** The recurring business data ops, with the payroll group check bound to save, as the host runs them. */
class RecurBizDataOpsTest {
    /**
     * Every test here stores its rows under this entity.
     */
    private static final String ENTITY = "hsas_recurbizdata";

    @Test
    void saveCutsOverlappedVersionsMarksCoveredOnesDeletedAndStopsConflicts() {
        JSONObject out = Main.run(example("bizdata-r-save.json"));
        // RB702 overlaps with a different payroll group, and RB703 covers all of 2024, so
        // inserting inside its range is refused.
        assertEquals(List.of("当前循环项业务数据生失效日期与该组织分配号已有数据RB702重叠且薪资核算组不一致，请检查。",
                "已存在业务数据（RB703）生失效日期（2024-01-01~2024-12-31），暂不支持在中间插入。"), texts(out));
        // Row 701's end is cut from 2024-06-30 to 2024-03-31, the day before the overlapping new
        // version starts.
        assertEquals("2024-03-31", stored(out, ENTITY, 701).getString("enddate"));
        JSONObject covered = stored(out, ENTITY, 704);
        // Row 704, fully covered by a new version, gets status "D" and is flagged deleted but
        // stays stored.
        assertEquals("D", covered.getString("status"));
        assertTrue(covered.getBooleanValue("isdeleted"));
        // RB703 keeps its end date because that save was refused.
        assertEquals("2024-12-31", stored(out, ENTITY, 703).getString("enddate"));
        JSONArray rows = all(out, ENTITY);
        assertEquals(6, rows.size());
        // propval joins the property names and values with full-width punctuation.
        assertEquals("Level：3；Grade：B", rows.getJSONObject(4).getString("propval"));
        JSONArray recs = all(out, "hsas_bizdatamodifyrecord");
        // The first record is the end date cut of RN1, and the second is RN4's change from
        // available to deleted.
        assertEquals("enddate|2024-06-30|2024-03-31|RN1", line(recs.getJSONObject(0)));
        assertEquals("status|可用|已删除|RN4", line(recs.getJSONObject(1)));
    }

    @Test
    void saveLogsNoCutOfAStoredRowThatItDoesNotOverlap() {
        JSONObject input = example("bizdata-r-save.json");
        JSONObject row = input.getJSONObject("operate").getJSONArray("rows").getJSONObject(0);
        // Starting on 2024-08-01, after 701 ends on 2024-06-30, the new row no longer overlaps it.
        row.put("startdate", "2024-08-01");
        input.getJSONObject("operate").put("rows", List.of(row));
        JSONObject out = Main.run(input);
        assertEquals("2024-06-30", stored(out, ENTITY, 701).getString("enddate"));
        // No cut happens, so no modify record is written.
        assertEquals(0, all(out, "hsas_bizdatamodifyrecord").size());
    }

    private static String line(JSONObject rec) {
        return String.join("|", rec.getString("updatefield"), rec.getString("beforeupdate"), rec.getString("afterupdate"),
                rec.getString("opbizdatanum"));
    }

    @Test
    void dateUpdateLogsStartAndEndChangesAndRefusesRowsThatAreNotAvailable() {
        JSONObject input = example("bizdata-r-save.json");
        // A JSON round trip gives an independent copy, so the edits do not change stored row 701
        // in the data.
        JSONObject changed = JSON.parseObject(input.getJSONObject("data").getJSONArray(ENTITY).getJSONObject(0).toJSONString());
        changed.put("startdate", "2023-12-01");
        changed.put("enddate", "2024-05-31");
        JSONObject rejected = JSON.parseObject(changed.toJSONString());
        // A second copy posing as RB702, in status "R" both in the request and in the stored data.
        rejected.put("id", 702);
        rejected.put("identifynumber", "RB702");
        rejected.put("status", "R");
        input.getJSONObject("data").getJSONArray(ENTITY).getJSONObject(1).put("status", "R");
        input.getJSONObject("operate").put("rows", List.of(changed, rejected));
        input.getJSONObject("operate").put("option", JSON.parseObject("{\"operateType\":\"updatebsedbsled\",\"updateMsg\":\"Moved\"}"));
        JSONObject out = Main.run(input);
        // Only the unavailable RB702 is refused.
        assertEquals(List.of("RB702：更新失败，仅支持对数据状态为“可用”的数据更新。"), texts(out));
        assertEquals("2023-12-01", stored(out, ENTITY, 701).getString("startdate"));
        JSONArray recs = all(out, "hsas_bizdatamodifyrecord");
        assertEquals(2, recs.size());
        // The start date change is logged with operate 5 and the note from updateMsg. opbizdatanum
        // is empty here and prints as "null".
        assertEquals("startdate|2024-01-01|2023-12-01|null|5|Moved", line(recs.getJSONObject(0)) + "|" + recs.getJSONObject(0).getString("operate")
                + "|" + recs.getJSONObject(0).getString("description"));
        // The end date change gets its own record with operate 4.
        assertEquals("enddate|2024-06-30|2024-05-31|null|4", line(recs.getJSONObject(1)) + "|" + recs.getJSONObject(1).getString("operate"));
    }

    @Test
    void deleteRemovesTheRowsThatTheTimelineOnlyMarkedDeletedAndRefusesUsedOnes() {
        JSONObject out = Main.run(example("bizdata-r-del.json"));
        // Rows 701 and 702 are reported as deleted.
        assertEquals(List.of(701L, 702L), result(out).getJSONArray("successPkIds").toJavaList(Long.class));
        assertEquals(List.of("仅支持“数据来源”为“手工新增”、“数据状态”为“可用”且未被使用的数据删除。"), texts(out));
        JSONArray rows = all(out, ENTITY);
        assertEquals(1, rows.size());
        // Only row 703 remains, and it is the row refused with the one message.
        assertEquals(703L, rows.getJSONObject(0).getLongValue("id"));
    }
}
