/*
 * Tests for the attendance business data saves and imports, run through Main.run on example input
 * files. Some tests edit the example JSON before running it, so that one record reaches another
 * check. Each then compares the message texts in order and the rows that were written.
 */
package kd.swc.hsas.opplugin.web.attbizdata;

import static host.Run.all;
import static host.Run.example;
import static host.Run.messages;
import static host.Run.texts;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.math.BigDecimal;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import host.Main;

/** The attendance business data saves as the host runs them, on the examples' inputs. */
class AttBizDataOpsTest {

    @Test
    void detailListSaveNumbersRowsRoundsValuesAndStopsBadOrExistingRows() {
        // Runs the detail list save example unchanged.
        JSONObject out = Main.run(example("attbizdata-detail-save.json"));
        // Three rows are refused, for a value outside the item's range, an end date before the
        // start date and a record that already exists; the list order follows the rows.
        assertEquals(List.of("Alice：“Overtime hours”的值需在考勤业务项目的最大最小值范围内。", "Alice：“Leave type”考勤结束日期需≥考勤开始日期。",
                "已存在相同考勤数据，请删除/废弃后再新增，业务数据识别号：HSAS-OLD。"), texts(out));
        // Two rows end up in the store, and the one written by this run sits at index 1.
        JSONArray rows = all(out, "hsas_attbizdatadetail");
        assertEquals(2, rows.size());
        JSONObject saved = rows.getJSONObject(1);
        assertEquals("HSAS000001", saved.getString("identifynumber"));
        // The unique code is the new identify number joined to _901.
        assertEquals("HSAS000001_901", saved.getString("bizuniquecode"));
        // compareTo ignores scale, so 12.4 matches a stored 12.40 as well, while textvalue must
        // read exactly 12.4.
        assertEquals(0, new BigDecimal("12.4").compareTo(saved.getBigDecimal("decimalvalue")));
        assertEquals("12.4", saved.getString("textvalue"));
        assertEquals("E011", saved.getString("empnumber"));
        assertEquals(21L, saved.getJSONObject("assignment").getLongValue("id"));
        assertEquals("1", saved.getString("datasource"));
    }

    @Test
    void summaryImportFindsEmployeeAndPositionByNumberAndConvertsTheText() {
        JSONObject out = Main.run(example("attbizdata-summary-import.json"));
        // One row fails on an unknown employee number, one on an item code that was not found, and
        // one on text that cannot be converted.
        assertEquals(List.of("找不到可用的员工信息，请检查工号是否正确。", "必填项“考勤业务项目.编码”不存在或者不符合字段筛选条件,请调整。",
                "Bob：“Attendance days”的值不合法。"), texts(out));
        JSONArray rows = all(out, "hsas_attbizdatasummary");
        assertEquals(2, rows.size());
        JSONObject first = rows.getJSONObject(0);
        assertEquals(31L, first.getJSONObject("empposorgrel").getLongValue("id"));
        // The text is kept with two decimals, 21.50, and no currency is set.
        assertEquals("21.50", first.getString("textvalue"));
        assertNull(first.get("currency"));
        assertEquals(22L, rows.getJSONObject(1).getJSONObject("assignment").getLongValue("id"));
        // The second written row takes the next number, HSAS000002.
        assertEquals("HSAS000002", rows.getJSONObject(1).getString("identifynumber"));
    }

    @Test
    void summaryImportChecksAnAmountsRange() {
        JSONObject input = example("attbizdata-summary-import.json");
        // Changes the first item's data type id to 1020 and enters -5 on the first row, so the
        // first message becomes the minimum value check.
        input.getJSONObject("data").getJSONArray("hsas_attbizitem").getJSONObject(0).getJSONObject("datatype").put("id", 1020);
        input.getJSONObject("operate").getJSONArray("rows").getJSONObject(0).put("inputtextvalue", "-5");
        assertEquals("Alice：“Attendance days”的值需≥考勤业务项目的最小值。", texts(Main.run(input)).get(0));
    }

    @Test
    void detailListSaveStopsTheSecondOfTwoEqualRows() {
        JSONObject input = example("attbizdata-detail-save.json");
        JSONArray rows = input.getJSONObject("operate").getJSONArray("rows");
        // Row 1 becomes the same object as row 0, so the input holds two equal rows.
        rows.set(1, rows.getJSONObject(0));
        JSONObject out = Main.run(input);
        // Messages carry the index of their row; the one for index 1 is picked out, which assumes
        // such a message exists.
        JSONObject second = messages(out).stream().map(m -> (JSONObject) m)
                .filter(m -> m.getIntValue("index") == 1).findFirst().orElseThrow();
        assertEquals("源文件中存在数据重复，请检查。", second.getString("message"));
    }
}
