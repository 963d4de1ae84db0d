/*
 * Runs the accumulator result save and delete operations through host.Run: each test passes the
 * stored tables as a JSON fragment plus an operation request, then reads back the rejection texts,
 * the success ids and the stored rows. BASE sets up two accumulators that differ in dimension,
 * rounding, precision source and start rule. It also sets up three employees mapped to global
 * persons 1000 to 1002 and a mutex row holding person 1001. That one fixture drives rounding,
 * start checks, duplicates and held persons.
 */
package kd.swc.hsas.opplugin.web.accresult;

import static host.Run.all;
import static host.Run.run;
import static host.Run.stored;
import static host.Run.texts;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.math.BigDecimal;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

/** The accumulator result ops as the host runs them: a JSON input through the start's OperationServiceImpl. */
class AccResultOpsTest {
    private static final String ENTITY = "hsas_accresult";
    /** Accumulator 10: by salary file, an amount in the currency's precision, from January 1st; 11: by person, 1 decimal cut off, from any 15th. */
    private static final String BASE = "'hsas_accumulator':[{'id':10,'accdimension':'2','datatype':{'id':1020},"
            + "'dataround':{'$entity':'hsbs_dataround','id':1},'periodtype':'1','startmonth':'1','startday':1},"
            + "{'id':11,'accdimension':'1','datatype':{'id':1010},'dataprecision':{'$entity':'hsbs_dataprecision','id':3},"
            + "'dataround':{'$entity':'hsbs_dataround','id':2},'periodtype':'3','startday':15}],"
            + "'hsbs_dataround':[{'id':1,'roundmode':'HALF_UP'},{'id':2,'roundmode':'DOWN'}],"
            + "'hsbs_dataprecision':[{'id':3,'scale':1}],'bd_currency':[{'id':1,'amtprecision':2}],"
            + "'hrpi_employee':[{'id':100,'globalperson':{'id':1000}},{'id':101,'globalperson':{'id':1001}},"
            + "{'id':102,'globalperson':{'id':1002}}],'hsas_calmutex':[{'id':70,'globalperson':1001,'mutextype':'1'}]";

    /**
     * Builds one result row for accumulator acc and the given employee, with salary file 200 and
     * currency 1. acc is spliced in as text, and more is appended just before the closing brace,
     * so more must be empty or start with a comma.
     */
    private static String result(String acc, long employee, String more) {
        return "{'acc':{'$entity':'hsas_accumulator','id':" + acc + "},'employee':{'$entity':'hrpi_employee','id':" + employee
                + "},'salaryfile':{'id':200},'currency':{'$entity':'bd_currency','id':1}" + more + "}";
    }

    @Test
    void saveRoundsNewResultsAndRejectsWrongStartDuplicateAndHeldPerson() {
        // Six rows are saved beside an existing result 50 for accumulator 10 and employee 102.
        // Rows 1 and 2 are valid. Row 3's employee 101 maps to person 1001, whom the mutex holds.
        // Row 4 starts a month after accumulator 10's start month. Row 5 repeats result 50's
        // employee and accumulator. Row 6 has no accumulator.
        JSONObject out = run(BASE + ",'hsas_accresult':[" + result("10", 102, ",'id':50,'globalperson':1002,'resultvalue':5") + "]",
                "{'entity':'hsas_accresult','key':'save','rows':["
                + result("10", 100, ",'startdate':'2024-01-01','resultvalue':12.345,'adjustentry':[{'adjustamount':0}]") + ","
                + result("11", 100, ",'startdate':'2024-03-15','resultvalue':7.89") + ","
                + result("10", 101, ",'startdate':'2024-01-01','resultvalue':3") + ","
                + result("10", 100, ",'startdate':'2024-02-01','resultvalue':1") + ","
                + result("10", 102, ",'startdate':'2024-01-01','resultvalue':1") + ","
                + "{'employee':{'$entity':'hrpi_employee','id':100},'startdate':'2024-01-01','resultvalue':1}]}");
        // Four texts for the four refused rows, compared in this exact order, which is not the row
        // order 4, 6, 5, 3.
        assertEquals(List.of("“累加开始日期”请与累加器的“开始月/开始日/开始日期”保持一致。", "累加器不能为空。", "当前人员和累加器已存在相同实例的数据，请修改数据后再保存。",
                "该人员正在进行薪资核算或其他互斥业务，请稍后再试。"), texts(out));
        // Only rows 1 and 2 pass, so the first two success ids are their new keys.
        JSONArray ids = out.getJSONObject("result").getJSONArray("successPkIds");
        JSONObject amount = stored(out, ENTITY, ids.getLongValue(0));
        // Accumulator 10 takes the currency's 2 decimals and rounds HALF_UP: 12.345 becomes 12.35.
        assertEquals(new BigDecimal("12.35"), amount.getBigDecimal("resultvalue"));
        // The single adjustment row, sent as 0, is stored with the rounded result value.
        assertEquals(new BigDecimal("12.35"), amount.getJSONArray("adjustentry").getJSONObject(0).getBigDecimal("adjustamount"));
        // The global person is filled in from employee 100's record.
        assertEquals(1000L, amount.getLongValue("globalperson"));
        JSONObject days = stored(out, ENTITY, ids.getLongValue(1));
        // Accumulator 11 uses its precision scale of 1 and rounds DOWN: 7.89 becomes 7.8.
        assertEquals(new BigDecimal("7.8"), days.getBigDecimal("resultvalue"));
        // Accumulator 11 accumulates by person, so the salary file 200 of this row is stored as 0.
        assertEquals(0L, days.getLongValue("salaryfile"));
        // The mutex row that blocked row 3 is still the only one.
        assertEquals(1, all(out, "hsas_calmutex").size());
    }

    @Test
    void modifyAddsOnlyTheNewAdjustmentsToTheResult() {
        // Result 50 already holds 100 from adjustment 51, and the modify save sends 51 again plus
        // two new rows. Only the new rows are added: 1.005 rounds HALF_UP to 1.01, and 100 + 1.01
        // + 2 = 103.01.
        JSONObject out = run(BASE + ",'hsas_accresult':[" + result("10", 100,
                ",'id':50,'globalperson':1000,'resultvalue':100,'adjustentry':[{'id':51,'adjustamount':100}]") + "]",
                "{'entity':'hsas_accresult','key':'save','option':{'isModify':'true'},'rows':[" + result("10", 100,
                ",'id':50,'globalperson':1000,'resultvalue':100,'adjustentry':[{'id':51,'adjustamount':100},"
                + "{'adjustamount':1.005},{'adjustamount':2}]") + "]}");
        assertEquals(List.of(), texts(out));
        JSONObject saved = stored(out, ENTITY, 50);
        assertEquals(new BigDecimal("103.01"), saved.getBigDecimal("resultvalue"));
        // The new adjustment row itself is stored at its rounded value.
        assertEquals(new BigDecimal("1.01"), saved.getJSONArray("adjustentry").getJSONObject(1).getBigDecimal("adjustamount"));
    }

    @Test
    void deleteKeepsResultsWithDetailsOrAHeldPersonAndReleasesTheOthers() {
        // Result 50 is free, 51 has accumulation detail 60, and 52 belongs to person 1001, who is
        // held by mutex 70, so only 50 can be deleted.
        JSONObject out = run("'hsas_accresult':[{'id':50,'employee':{'id':100},'globalperson':1000},"
                + "{'id':51,'employee':{'id':101},'globalperson':1003},{'id':52,'employee':{'id':102},'globalperson':1001}],"
                + "'hsas_accdetail':[{'id':60,'accresult':{'id':51}}],'hsas_calmutex':[{'id':70,'globalperson':1001,'mutextype':'1'}]",
                "{'entity':'hsas_accresult','key':'delete','ids':[50,51,52]}");
        assertEquals(List.of("当前累加结果数据中已存在通过薪资核算生成的累加明细结果，无法删除。", "该人员正在进行薪资核算或其他互斥业务，请稍后再试。"),
                texts(out));
        assertNull(stored(out, ENTITY, 50));
        // Results 51 and 52 remain, and the mutex row is untouched.
        assertEquals(2, all(out, ENTITY).size());
        assertEquals(1, all(out, "hsas_calmutex").size());
    }
}
