package kd.swc.hsas.opplugin.web.guide;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import host.Main;

/** The payroll task ops of the payroll guide as the host runs them: a JSON input through the start's OperationServiceImpl. */
class CalPayrollTaskOpsTest {
    private static final String TASK = "hsas_calpayrolltask";

    private static JSONObject run(String data, String operate) {
        return Main.run(JSON.parseObject(("{'data':{" + data + "},'operate':" + operate + "}").replace('\'', '"')));
    }

    private static List<String> messages(JSONObject out) {
        return out.getJSONObject("result").getJSONArray("messages").stream().map(m -> ((JSONObject) m).getString("message")).toList();
    }

    private static JSONArray rows(JSONObject out, String entity) {
        JSONArray rows = out.getJSONObject("store").getJSONArray(entity);
        return rows == null ? new JSONArray() : rows;
    }

    private static JSONObject stored(JSONObject out, long id) {
        return rows(out, TASK).stream().map(r -> (JSONObject) r).filter(r -> r.getLongValue("id") == id).findFirst().orElse(null);
    }

    private static String task(long id, String more) {
        return "{'id':" + id + ",'taskstatus':'1','payrollgroup':{'id':40},'payrollscenev':{'id':60,'isenableatt':false},"
                + "'calrulev':{'id':70,'opentaxcal':'1'},'period':{'$entity':'hsbs_calperiod','id':7},'ENDDATE':'2024-01-31'" + more + "}";
    }

    @Test
    void saveDefaultsTheTaxPeriodChecksItsDataAndFillsThePersonList() {
        JSONObject out = run("'hsbs_calperiod':[{'id':7,'periodtype':{'id':5},'startdate':'2024-01-01','enddate':'2024-01-31',"
                + "'taxstartdate':'2024-01-01','taxenddate':'2024-01-31'},{'id':8,'periodtype':{'id':5},'startdate':'2023-12-01'}],"
                + "'hsas_salaryfile':[{'id':301,'payrollgroup':{'id':40}},{'id':302,'payrollgroup':{'id':40}},{'id':303,'payrollgroup':{'id':41}}],"
                + "'hsas_calperson':[{'id':401,'caltask':{'id':1},'salaryfile':{'id':303}}]",
                "{'entity':'hsas_calpayrolltask','key':'save','rows':[" + task(1, ",'tasktype':'2','islimitadd':true") + ","
                + task(2, ",'period':{'id':9}") + "," + task(3, ",'payrollscene':{'id':50,'enable':'0'}") + ","
                + task(4, ",'payrollscenev':{'id':61,'isenableatt':true,'periodtype':{'id':5}}") + "]}");
        assertEquals(List.of("“税款所属期”不能为空。", "薪资核算场景已禁用，请重新选择后再保存。",
                "当前薪资期间无可用的“上个期间”或“上上个期间”，考勤起止日期生成失败。"), messages(out));
        JSONObject saved = stored(out, 1);
        assertEquals("2024-01-01", saved.getString("TAXSTARTDATE"));
        assertFalse(saved.getBooleanValue("islimitadd"));
        assertEquals(3, saved.getIntValue("calpersoncount"));
        assertEquals(3, rows(out, "hsas_calperson").size());
        assertEquals(1, rows(out, "hsas_calprogress").size());
        JSONArray diffs = rows(out, "hsas_calpersondiff");
        assertEquals(1, diffs.size());
        assertEquals(303L, diffs.getJSONObject(0).getJSONObject("salaryfile").getLongValue("id"));
        assertEquals("2", diffs.getJSONObject(0).getString("difftype"));
    }

    @Test
    void deleteRemovesTheTasksRecordsAndKeepsTasksInUse() {
        JSONObject out = run("'hsas_calpayrolltask':[{'id':1,'taskstatus':'1'},{'id':2,'taskstatus':'3'},{'id':3,'taskstatus':'6','calpersoncount':2}],"
                + "'hsas_calrecord':[{'id':11,'caltask':1},{'id':12,'caltask':2}],'hsas_calrequest':[{'id':21,'caltask':1}],"
                + "'hsas_retrocalperson':[{'id':31,'caltask':1}]",
                "{'entity':'hsas_calpayrolltask','key':'delete','ids':[1,2,3]}");
        assertEquals(List.of("核算任务状态不为“已创建”、“未计算”、“已废弃”，不符合删除条件。", "该任务中包含计薪人员，无法删除。"), messages(out));
        assertEquals(List.of(2L, 3L), rows(out, TASK).stream().map(r -> ((JSONObject) r).getLong("id")).toList());
        assertEquals(List.of(12L), rows(out, "hsas_calrecord").stream().map(r -> ((JSONObject) r).getLong("id")).toList());
        assertEquals(0, rows(out, "hsas_calrequest").size());
        assertEquals(0, rows(out, "hsas_retrocalperson").size());
    }

    @Test
    void abandonDisusesOnlyCreatedOrUncalculatedTasks() {
        JSONObject out = run("'hsas_calpayrolltask':[{'id':1,'taskstatus':'2'},{'id':2,'taskstatus':'6'}]",
                "{'entity':'hsas_calpayrolltask','key':'abandon','ids':[1,2]}");
        assertEquals(List.of("核算任务状态不为“已创建”、“未计算”，不符合废弃条件。"), messages(out));
        assertEquals("6", stored(out, 1).getString("taskstatus"));
        assertEquals("6", stored(out, 2).getString("taskstatus"));
    }
}
