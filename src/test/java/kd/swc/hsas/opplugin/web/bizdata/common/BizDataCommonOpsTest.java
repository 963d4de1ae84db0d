/*
 * Runs the common business data operations through the host on the example inputs and checks the
 * messages, stored rows and side records. Most tests load a named example and run it with
 * Main.run; some change one value of the input first, or build their own data and request. They
 * read messages with texts and rows with stored and all. The side records checked are modify
 * records, host service calls and retro events. line flattens a modify record so that one string
 * assertion covers its fields.
 */
package kd.swc.hsas.opplugin.web.bizdata.common;

import static host.Run.all;
import static host.Run.example;
import static host.Run.result;
import static host.Run.runExample;
import static host.Run.run;
import static host.Run.stored;
import static host.Run.texts;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import host.Main;

/** The common business data ops (save, delete, abandon, payroll group) as the host runs them, on the examples' inputs. */
public class BizDataCommonOpsTest {
    /**
     * Most tests here store their rows under this entity.
     */
    private static final String ENTITY = "hsas_nonrecurbizdata";

    @Test
    void abandonVoidsAvailableRowsLogsThemTellsTheSourceAndRaisesRetroEvents() {
        JSONObject out = Main.run(example("bizdata-common-abandon.json"));
        // N103 is refused because it is not available; N101 and N102 go through.
        assertEquals(List.of("N103：请选择数据状态为“可用”的数据。"), texts(out));
        JSONObject voided = stored(out, ENTITY, 101);
        // Status becomes "F" and the reason and modifier are written onto the row.
        assertEquals("F|Entered twice|1", voided.getString("status") + "|" + voided.getString("opreason") + "|" + voided.getString("modifier"));
        // The refused N103 keeps its status "R".
        assertEquals("R", stored(out, ENTITY, 103).getString("status"));
        JSONArray recs = all(out, "hsas_bizdatamodifyrecord");
        assertEquals(2, recs.size());
        // The record logs the status change from available to voided, with operate 7 and model
        // type 1.
        assertEquals("status|可用|已作废|7|1", line(recs.getJSONObject(1)));
        JSONArray calls = all(out, "host_servicecall");
        // The host service is called once, and only for N101, even though two rows are abandoned.
        assertEquals(1, calls.size());
        assertEquals("updateBizData", calls.getJSONObject(0).getString("method"));
        // params is an array whose first element is the list of rows passed to the service.
        assertEquals("N101", calls.getJSONObject(0).getJSONArray("params").getJSONArray(0).getJSONObject(0).getString("bizdatacode"));
        assertEquals(2, all(out, "hsas_retroevent").size());
    }

    @Test
    void abandonWithoutAReasonRefusesEveryRow() {
        JSONObject out = runExample("bizdata-common-abandon.json", "opreason", "");
        // The missing reason refuses all three rows. N103 also gets its status message, so both
        // checks run on every row.
        assertEquals(List.of("N101：请填写废弃说明。", "N102：请填写废弃说明。", "N103：请填写废弃说明。", "N103：请选择数据状态为“可用”的数据。"), texts(out));
        assertEquals("C", stored(out, ENTITY, 102).getString("status"));
    }

    @Test
    void abandonOfRecurringRowsTakesThemOffTheTimelineAndAbandonsTheirPersonChanges() {
        // The placeholders are the id, the number suffix and one extra field.
        String row = "{'id':%d,'identifynumber':'R%d','status':'C','datasources':'3','startdate':'2024-01-01',%s}";
        // Both rows are abandoned as recurring data, and each has a person change whose
        // changesource is "2".
        JSONObject out = run("{'hsas_recurbizdata':[" + String.format(row, 301, 301, "'action':{'id':5}")
                + "," + String.format(row, 302, 302, "'isdeleted':false") + "],'hsas_personchange':[{'id':1,'bizdataid':301,"
                + "'changesource':'2','status':'C'},{'id':2,'bizdataid':302,'changesource':'2','status':'C'}]}",
                "{'entity':'hsas_recurbizdata','key':'donothing_abandon','ids':[301,302],'option':{'opreason':'Ended','isRecur':'Y'}}");
        JSONObject abandoned = stored(out, "hsas_recurbizdata", 302);
        // The abandoned row is voided, marked deleted and no longer current.
        assertEquals("F|true|false", abandoned.getString("status") + "|" + abandoned.getString("isdeleted") + "|"
                + abandoned.getString("iscurrentdata"));
        // The person change of row 301, which has an action, gets status "0"; the one of 302 keeps
        // "C".
        assertEquals("0", stored(out, "hsas_personchange", 1).getString("status"));
        assertEquals("C", stored(out, "hsas_personchange", 2).getString("status"));
        // No host service call is expected for these rows.
        assertEquals(0, all(out, "host_servicecall").size());
    }

    @Test
    void payrollGroupUpdateMovesOnlyUnusedAvailableRowsThatChange() {
        JSONObject out = Main.run(example("bizdata-common-payroll.json"));
        // N102 is refused as not available or already used, and N103 as unchanged.
        assertEquals(List.of("N102：更新失败，仅支持对数据状态为“可用”且使用次数为0的数据更新。", "N103：薪资核算组无变化，无需更新。"), texts(out));
        // Row 101's payrollgroup is read as a bare id 82, while the unchanged row 102 keeps its
        // object with id 81.
        assertEquals(82, stored(out, ENTITY, 101).getIntValue("payrollgroup"));
        assertEquals(81, stored(out, ENTITY, 102).getJSONObject("payrollgroup").getIntValue("id"));
        // The record logs the group change PG1 to PG2 with operate 9.
        assertEquals("payrollgroup|PG1|PG2|9|1", line(all(out, "hsas_bizdatamodifyrecord").getJSONObject(0)));
        assertEquals("2024-01-01", all(out, "hsas_retroevent").getJSONObject(0).getString("retrodate"));
    }

    @Test
    void payrollGroupUpdateWithoutANoteRefusesEveryRow() {
        JSONObject out = runExample("bizdata-common-payroll.json", "updateMsg", "");
        // Each row is refused for the missing note; N103 also gets its no-change message.
        assertEquals(List.of("N101：请填写更新说明。", "N102：请填写更新说明。", "N103：请填写更新说明。", "N103：薪资核算组无变化，无需更新。"), texts(out));
        assertEquals(81, stored(out, ENTITY, 102).getJSONObject("payrollgroup").getIntValue("id"));
    }

    @Test
    void payrollGroupUpdateWithoutAGroupRefusesEveryRowAndAnUnreadableGroupFailsTheOperation() {
        JSONObject in = example("bizdata-common-payroll.json");
        // An empty group id refuses every row, and no id succeeds.
        in.getJSONObject("operate").getJSONObject("option").put("payRollGroupId", "");
        JSONObject out = Main.run(in);
        assertEquals(List.of("N101：薪资核算组不能为空，请检查。", "N102：薪资核算组不能为空，请检查。", "N103：薪资核算组不能为空，请检查。"),
                texts(out).stream().filter(m -> m.contains("薪资核算组不能为空")).toList());
        assertEquals(0, result(out).getJSONArray("successPkIds").size());
        // A group id that does not parse as a number fails the whole operation with the parse
        // error text. Row 101 keeps group 81 and no record is written.
        in.getJSONObject("operate").getJSONObject("option").put("payRollGroupId", "PG2");
        out = Main.run(in);
        assertEquals("For input string: \"PG2\"", result(out).getString("message"));
        assertEquals(81, stored(out, ENTITY, 101).getJSONObject("payrollgroup").getIntValue("id"));
        assertEquals(0, all(out, "hsas_bizdatamodifyrecord").size());
    }

    @Test
    void deleteRemovesOnlyManualAvailableUnusedRows() {
        JSONObject out = Main.run(example("bizdata-common-delete.json"));
        // Two rows are refused, each with the restriction message; row 101 qualifies and is
        // removed, leaving two rows.
        assertEquals(2, texts(out).size());
        assertEquals("仅支持“数据来源”为“手工新增”、“数据状态”为“可用”且未被使用的数据删除。", texts(out).get(0));
        assertNull(stored(out, ENTITY, 101));
        assertEquals(2, all(out, ENTITY).size());
    }

    @Test
    void saveCodesNewRowsRoundsTheirValuesFillsThePersonAndRefusesStoredOrUnknownItems() {
        JSONObject in = example("bizdata-common-save.json");
        JSONArray newFirst = in.getJSONObject("operate").getJSONArray("rows");
        // Moves the first request row to the end, which changes the order in which the host
        // handles them.
        newFirst.add(newFirst.remove(0));
        JSONObject out = Main.run(in);
        // The row with the unknown item code OLD is refused, and so is the stored row that may not
        // be modified.
        assertEquals(List.of("业务项目编码“OLD”未找到，导入失败。", "仅支持“数据来源”为“手工新增”、“数据状态”为“可用”且未被使用的数据修改。"),
                texts(out));
        JSONArray rows = all(out, "hsas_recurbizdata");
        assertEquals("5.00", rows.getJSONObject(0).getString("datavalue"));
        JSONObject saved = rows.getJSONObject(1);
        // The new row gets the code HSAS000001, a bizuniquecode of that code plus "_61", and its
        // value rounded to two places (3.10). Its employee and admin org are filled in as 100 and
        // 71.
        assertEquals("HSAS000001|HSAS000001_61|C|1|3.10|2024-01-01|100|71", String.join("|", saved.getString("identifynumber"),
                saved.getString("bizuniquecode"), saved.getString("status"), saved.getString("datasources"), saved.getString("datavalue"),
                saved.getString("startdate"), saved.getJSONObject("employee").getString("id"), saved.getJSONObject("adminorg").getString("id")));
        // Only the saved new row raises a retro event, and it is for employee 100.
        assertEquals(1, all(out, "hsas_retroevent").size());
        assertEquals(100, all(out, "hsas_retroevent").getJSONObject(0).getJSONObject("employee").getIntValue("id"));
    }

    @Test
    void startDateBatchEditReachesBackToTheOldStartDateOfListeningItems() throws IOException {
        JSONObject in = example("bizdata-common-save.json");
        JSONObject row = in.getJSONObject("data").getJSONArray("hsas_recurbizdata").getJSONObject(0);
        // Datasource "1" and a start of 2023-03-01 on stored row 201 make this request a start
        // date edit of that row.
        row.put("datasources", "1");
        row.put("startdate", "2023-03-01");
        in.getJSONObject("operate").put("rows", List.of(row));
        Map<Long, Map<String, Date>> old = new HashMap<>();
        // The old start dates are keyed by row id, then by field name; row 201's old bsed is
        // 2023-01-01.
        old.put(201L, new HashMap<>(Map.of("bsed", new SimpleDateFormat("yyyy-MM-dd").parse("2023-01-01", new ParsePosition(0)))));
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // The option carries the map as Java serialization encoded in Base64 text.
        try (ObjectOutputStream oos = new ObjectOutputStream(bytes)) {
            oos.writeObject(new HashMap<>(old));
        }
        JSONObject option = new JSONObject();
        option.put("operateType", "updatebsed");
        option.put("oldBsedBsledMap", Base64.getEncoder().encodeToString(bytes.toByteArray()));
        in.getJSONObject("operate").put("option", option);
        JSONObject out = Main.run(in);
        assertEquals(List.of(), texts(out));
        // With the map, the retro date reaches back to the older start date of 2023-01-01.
        assertEquals("2023-01-01", all(out, "hsas_retroevent").getJSONObject(0).getString("retrodate"));
        option.remove("oldBsedBsledMap");
        out = Main.run(in);
        // Without the map, the retro date is the new start date of 2023-03-01.
        assertEquals("2023-03-01", all(out, "hsas_retroevent").getJSONObject(0).getString("retrodate"));
    }

    /** A modify record as "field|before|after|operate|model type". */
    public static String line(JSONObject rec) {
        // String.join writes a missing field as "null", so absent values still keep their place in
        // the line.
        return String.join("|", rec.getString("updatefield"), rec.getString("beforeupdate"), rec.getString("afterupdate"),
                rec.getString("operate"), rec.getString("modeltype"));
    }
}
