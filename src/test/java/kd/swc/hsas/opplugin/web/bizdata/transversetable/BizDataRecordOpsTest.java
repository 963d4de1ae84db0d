package kd.swc.hsas.opplugin.web.bizdata.transversetable;

import static host.Run.all;
import static host.Run.example;
import static host.Run.runExample;
import static host.Run.stored;
import static host.Run.texts;
import static kd.swc.hsas.opplugin.web.bizdata.common.BizDataCommonOpsTest.line;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import host.Main;

/** The business data record (transverse table) ops as the host runs them, on the examples' inputs. */
class BizDataRecordOpsTest {
    private static final String RECORD = "hsas_bizdatarecord";
    private static final String NONRECUR = "hsas_nonrecurbizdata";

    @Test
    void abandonVoidsRecordsAndTheirRowsBySqlAndRefusesUnavailableOnes() {
        JSONObject out = Main.run(example("bizdata-record-abandon.json"));
        assertEquals(List.of("BR13：请选择数据状态为“可用”的数据。"), texts(out));
        assertEquals("F|Entered twice", status(stored(out, RECORD, 12)));
        assertEquals("F|Entered twice", status(stored(out, NONRECUR, 101)));
        assertEquals("1", stored(out, NONRECUR, 102).getJSONObject("modifier").getString("id"));
        assertEquals("R|null", status(stored(out, NONRECUR, 103)));
        assertEquals("status|可用|已作废|7|2", line(all(out, "hsas_bizdatamodifyrecord").getJSONObject(0)));
        assertEquals(1, all(out, "host_servicecall").size());
        assertEquals(2, all(out, "hsas_retroevent").size());
    }

    @Test
    void abandonWithoutAReasonRefusesEveryRecord() {
        JSONObject out = runExample("bizdata-record-abandon.json", "opreason", "");
        assertEquals(List.of("请填写废弃说明。", "请填写废弃说明。", "请填写废弃说明。"), texts(out));
        assertEquals("C|null", status(stored(out, RECORD, 12)));
    }

    @Test
    void rejectMarksOnlyUnusedAvailableFrontEndRecordsAndTheirRows() {
        JSONObject out = Main.run(example("bizdata-record-reject.json"));
        assertEquals(List.of("业务数据来源不为前端提报，驳回失败。", "业务数据已被使用，驳回失败。"), texts(out));
        assertEquals("R|Wrong amount", status(stored(out, RECORD, 11)));
        assertEquals("R|Wrong amount", status(stored(out, NONRECUR, 101)));
        assertEquals("C|null", status(stored(out, NONRECUR, 102)));
        assertEquals("status|可用|已驳回|6|2", line(all(out, "hsas_bizdatamodifyrecord").getJSONObject(0)));
        assertEquals("R", all(out, "host_servicecall").getJSONObject(0).getJSONArray("params").getJSONArray(0).getJSONObject(0)
                .getString("status"));
    }

    @Test
    void rejectWithoutAReasonRefusesEveryRecord() {
        JSONObject out = runExample("bizdata-record-reject.json", "opreason", "");
        assertEquals(List.of("请填写驳回说明。", "请填写驳回说明。", "请填写驳回说明。"), texts(out));
        assertEquals("C|null", status(stored(out, RECORD, 13)));
    }

    @Test
    void startDateUpdateMovesTheRecordAndReinsertsItsRowsOnTheNewDateAndRaisesRetroEventsWhereTheItemListens() {
        JSONObject out = Main.run(example("bizdata-record-updatebsed.json"));
        assertEquals(List.of("BR12：生效日期无变化。", "BR13：仅支持状态为“可用”且使用次数=0的数据更新生效日期。"), texts(out));
        JSONObject moved = stored(out, RECORD, 11);
        assertEquals("2024-01-15|1", moved.getString("startdate") + "|" + moved.getString("updatetimes"));
        assertNull(stored(out, NONRECUR, 101));
        JSONArray rows = all(out, NONRECUR);
        JSONObject reinserted = rows.getJSONObject(rows.size() - 2);
        assertEquals("N101|2024-01-15|11", reinserted.getString("identifynumber") + "|" + reinserted.getString("startdate") + "|"
                + reinserted.getJSONObject("bizdatarecord").getString("id"));
        JSONObject rec = all(out, "hsas_bizdatamodifyrecord").getJSONObject(0);
        assertEquals("startdate|2024-01-01|2024-01-15|5|2", line(rec));
        JSONArray events = all(out, "hsas_retroevent");
        assertEquals("1|2024-01-01|101", events.size() + "|" + events.getJSONObject(0).getString("retrodate") + "|"
                + events.getJSONObject(0).getString("dataid"));
    }

    @Test
    void payrollGroupUpdateMovesRecordsAndRowsThatChange() {
        JSONObject out = Main.run(example("bizdata-record-payrollgrp.json"));
        assertEquals(List.of("BR13：更新失败，仅支持对数据状态为“可用”的数据更新。", "BR12：薪资核算组无变化，无需更新。"), texts(out));
        assertEquals(82, stored(out, RECORD, 11).getIntValue("payrollgroup"));
        assertEquals(82, stored(out, NONRECUR, 101).getIntValue("payrollgroup"));
        assertEquals(81, stored(out, NONRECUR, 102).getJSONObject("payrollgroup").getIntValue("id"));
        assertEquals("payrollgroup|PG1|PG2|9|2", line(all(out, "hsas_bizdatamodifyrecord").getJSONObject(0)));
        assertEquals(1, all(out, "hsas_retroevent").size());
    }

    @Test
    void payrollGroupUpdateWithoutANoteRefusesEveryRecord() {
        JSONObject out = runExample("bizdata-record-payrollgrp.json", "updateMsg", "");
        assertEquals(List.of("BR11：请填写更新说明。", "BR12：请填写更新说明。", "BR13：请填写更新说明。", "BR12：薪资核算组无变化，无需更新。"), texts(out));
        assertEquals(81, stored(out, RECORD, 13).getJSONObject("payrollgroup").getIntValue("id"));
    }

    @Test
    void saveFillsThePersonFromTheAssignmentRelation() {
        JSONObject out = Main.run(example("bizdata-record-save.json"));
        JSONArray rows = all(out, RECORD);
        assertEquals("100|31|71", person(rows.getJSONObject(0)));
        assertEquals("101|35|72", person(rows.getJSONObject(1)));
        assertNull(rows.getJSONObject(2).get("employee"));
    }

    private static String person(JSONObject row) {
        return String.join("|", row.getJSONObject("employee").getString("id"), row.getJSONObject("assignment").getString("id"),
                row.getJSONObject("adminorg").getString("id"));
    }

    private static String status(JSONObject row) {
        return row.getString("status") + "|" + row.getString("opreason");
    }
}
