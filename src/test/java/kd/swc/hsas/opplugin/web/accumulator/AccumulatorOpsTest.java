/*
 * Drives the accumulator save, submit, audit and delete operations through host.Run. It checks the
 * stored rows, each message with its row index or key, and the overall success flag. The fixtures
 * show the status path: save leaves A, submit moves to B, and audit moves to C and sets enable to
 * "1". Delete refuses enabled accumulators. MEMBER is one valid member: type 1 with a salary item,
 * percent type 1 with fixed value 1, and a start before its end. STORED is accumulator 1 in status
 * A holding that member under unique code AC_A01.
 */
package kd.swc.hsas.opplugin.web.accumulator;

import static host.Run.all;
import static host.Run.messages;
import static host.Run.result;
import static host.Run.run;
import static host.Run.stored;
import static host.Run.success;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

/** Each accumulator op as the host runs it: a JSON input through the start's OperationServiceImpl. */
class AccumulatorOpsTest {
    private static final String ENTITY = "hsas_accumulator";
    private static final String MEMBER = "{'membertype':'1','salaryitem':{'id':501},'accpercenttype':'1','percentfixval':1,"
            + "'accmemstartdate':'2024-01-01','accmemenddate':'2024-12-31'}";
    private static final String STORED = "{'id':1,'number':'A01','name':'Base total','uniquecode':'AC_A01','status':'A',"
            + "'accmemberentry':[" + MEMBER + "]}";

    @Test
    void saveSetsUniqueCodeZeroesNonFixedPercentAndRenamesFormulas() {
        // Row 1 renames stored accumulator 1 from Base total to Base sum, while formula 900 still
        // shows the old bracketed name. Row 2 is a new accumulator whose type 2 member uses a
        // bizitem and percent type 2 with formula 900, yet also carries a fixed value of 0.5.
        JSONObject out = run("{'hsas_accumulator':[" + STORED + "],'hsas_formula':[{'id':900,"
                + "'uniquecodeexp':'AC_A01 * 0.5','originalexp':'[Base total] * 0.5'}]}",
                "{'entity':'hsas_accumulator','key':'save','rows':[{'id':1,'number':'A01','name':'Base sum',"
                + "'accmemberentry':[" + MEMBER + "]},{'number':'B7','name':'Bonus',"
                + "'accmemberentry':[{'membertype':'2','bizitem':{'id':601},'accpercenttype':'2','formula':{'id':900},"
                + "'percentfixval':0.5,'accmemstartdate':'2024-01-01'}]}]}");
        assertTrue(success(out), out.toJSONString());
        List<Object> ids = result(out).getJSONArray("successPkIds");
        // The second success id is the new accumulator B7.
        JSONObject created = stored(out, ENTITY, ((Number) ids.get(1)).longValue());
        // The unique code is AC_ followed by the number, as AC_A01 is for A01.
        assertEquals("AC_B7", created.getString("uniquecode"));
        // Compared with compareTo so that a zero of any scale passes: the fixed value of the
        // percent type 2 member is stored as zero.
        assertEquals(0, BigDecimal.ZERO.compareTo(created.getJSONArray("accmemberentry").getJSONObject(0).getBigDecimal("percentfixval")));
        // The percent type 1 member of accumulator 1 keeps its fixed value 1.
        assertEquals(1, stored(out, ENTITY, 1).getJSONArray("accmemberentry").getJSONObject(0).getIntValue("percentfixval"));
        // The bracketed name in the formula's display text follows the rename.
        assertEquals("[Base sum] * 0.5", stored(out, "hsas_formula", 900).getString("originalexp"));
    }

    @Test
    void saveRejectsBracketNameAndStartAfterEndAndKeepsTheOthers() {
        // Row 1 has brackets in its name, row 2 has a member whose start is after its end, and row
        // 3 is valid.
        JSONObject out = run("{}", "{'entity':'hsas_accumulator','key':'save','rows':["
                + "{'number':'A1','name':'[A] total','accmemberentry':[" + MEMBER + "]},"
                + "{'number':'A2','name':'Late','accmemberentry':[{'membertype':'1','salaryitem':{'id':501},"
                + "'accmemstartdate':'2024-06-01','accmemenddate':'2024-01-31'}]},"
                + "{'number':'A3','name':'Fine','accmemberentry':[" + MEMBER + "]}]}");
        JSONArray messages = messages(out);
        // One refused row makes the whole result unsuccessful, yet row 3 is still saved.
        assertFalse(success(out));
        assertEquals(2, messages.size());
        assertEquals("名称不能包含特殊字符“【”、“[”、“]”、“】”。", messages.getJSONObject(0).getString("message"));
        // index is the zero-based position of the row in the request.
        assertEquals(0, messages.getJSONObject(0).getIntValue("index"));
        assertEquals("开始日期需小于等于结束日期。", messages.getJSONObject(1).getString("message"));
        assertEquals(1, messages.getJSONObject(1).getIntValue("index"));
        JSONArray saved = all(out, ENTITY);
        assertEquals(1, saved.size());
        assertEquals("AC_A3", saved.getJSONObject(0).getString("uniquecode"));
    }

    @Test
    void saveNeedsTheItemAndThePercentOfItsType() {
        // The first member is type 2 but carries a salary item instead of the bizitem that type 2
        // uses in the first save test, and has percent type 3 with no value. The second member has
        // percent type 2 but no formula.
        JSONObject out = run("{}", "{'entity':'hsas_accumulator','key':'save','rows':[{'number':'A1','name':'N',"
                + "'accmemberentry':[{'membertype':'2','salaryitem':{'id':501},'accpercenttype':'3','accmemstartdate':'2024-01-01'},"
                + "{'membertype':'1','salaryitem':{'id':501},'accpercenttype':'2','accmemstartdate':'2024-01-01'}]}]}");
        // One item message and two percent messages are expected, in this order.
        assertEquals(List.of("累加成员项目名称不能为空。", "累加百分比不能为空。", "累加百分比不能为空。"),
                messages(out).stream().map(m -> ((JSONObject) m).getString("message")).toList());
    }

    @Test
    void submitSetsStatusAndNeedsAMember() {
        // Accumulator 1 has a member and accumulator 2 has none, so only 1 moves from A to B.
        JSONObject out = run("{'hsas_accumulator':[" + STORED + ",{'id':2,'number':'A02','name':'Empty','status':'A'}]}",
                "{'entity':'hsas_accumulator','key':'submit','ids':[1,2]}");
        assertEquals("请至少维护一个累加成员后再提交。", messages(out).getJSONObject(0).getString("message"));
        assertEquals("B", stored(out, ENTITY, 1).getString("status"));
        assertEquals("A", stored(out, ENTITY, 2).getString("status"));
    }

    @Test
    void auditEnablesAndRechecksTheMembers() {
        // replace turns STORED's status 'A' into 'B', since that is the only quoted A in it.
        // Accumulator 2's member has no salary item, which audit checks again.
        JSONObject out = run("{'hsas_accumulator':[" + STORED.replace("'A'", "'B'") + ",{'id':2,'number':'A02','name':'No item',"
                + "'status':'B','accmemberentry':[{'membertype':'1','accmemstartdate':'2024-01-01'}]}]}",
                "{'entity':'hsas_accumulator','key':'audit','ids':[1,2]}");
        assertEquals("累加成员项目名称不能为空。", messages(out).getJSONObject(0).getString("message"));
        assertEquals("C", stored(out, ENTITY, 1).getString("status"));
        assertEquals("1", stored(out, ENTITY, 1).getString("enable"));
        // The refused accumulator gets no enable value at all.
        assertNull(stored(out, ENTITY, 2).getString("enable"));
    }

    @Test
    void deleteKeepsEnabledAccumulators() {
        // Accumulator 1 is enabled with "1" and 2 is not.
        JSONObject out = run("{'hsas_accumulator':[{'id':1,'number':'A01','enable':'1'},{'id':2,'number':'A02','enable':'0'}]}",
                "{'entity':'hsas_accumulator','key':'delete','ids':[1,2]}");
        assertEquals("已启用的累加项不能删除。", messages(out).getJSONObject(0).getString("message"));
        // The message carries the refused key, and only accumulator 1 remains stored.
        assertEquals(1L, messages(out).getJSONObject(0).getLongValue("pkValue"));
        assertEquals(1, all(out, ENTITY).size());
        assertEquals("A01", stored(out, ENTITY, 1).getString("number"));
    }
}
