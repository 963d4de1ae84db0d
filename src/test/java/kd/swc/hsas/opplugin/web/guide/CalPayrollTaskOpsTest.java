/*
 * Seeds calculation periods, salary files, calculation persons and task-linked records. It runs
 * the payroll task's save, delete and abandon, then checks the messages, the stored tasks and the
 * rows created or removed alongside them.
 */
package kd.swc.hsas.opplugin.web.guide;

import static host.Run.all;
import static host.Run.run;
import static host.Run.stored;
import static host.Run.texts;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

/** The payroll task ops of the payroll guide as the host runs them: a JSON input through the start's OperationServiceImpl. */
class CalPayrollTaskOpsTest {
    private static final String TASK = "hsas_calpayrolltask";

    /**
     * Builds an unsaved task with status "1", payroll group 40, scene version 60 without
     * attendance, rule version 70 with opentaxcal "1" and period 7. The more text is appended
     * after period, so task 2's extra 'period' entry points at 9, a period that is not seeded.
     */
    private static String task(long id, String more) {
        return "{'id':" + id + ",'taskstatus':'1','payrollgroup':{'id':40},'payrollscenev':{'id':60,'isenableatt':false},"
                + "'calrulev':{'id':70,'opentaxcal':'1'},'period':{'$entity':'hsbs_calperiod','id':7},'ENDDATE':'2024-01-31'" + more + "}";
    }

    @Test
    void saveDefaultsTheTaxPeriodChecksItsDataAndFillsThePersonList() {
        // Period 7 carries tax dates and period 8 has only a start date. Files 301 and 302 belong
        // to group 40 and file 303 to group 41. Calculation person 401 already ties file 303 to
        // task 1.
        JSONObject out = run("'hsbs_calperiod':[{'id':7,'periodtype':{'id':5},'startdate':'2024-01-01','enddate':'2024-01-31',"
                + "'taxstartdate':'2024-01-01','taxenddate':'2024-01-31'},{'id':8,'periodtype':{'id':5},'startdate':'2023-12-01'}],"
                + "'hsas_salaryfile':[{'id':301,'payrollgroup':{'id':40}},{'id':302,'payrollgroup':{'id':40}},{'id':303,'payrollgroup':{'id':41}}],"
                + "'hsas_calperson':[{'id':401,'caltask':{'id':1},'salaryfile':{'id':303}}]",
                "{'entity':'hsas_calpayrolltask','key':'save','rows':[" + task(1, ",'tasktype':'2','islimitadd':true") + ","
                + task(2, ",'period':{'id':9}") + "," + task(3, ",'payrollscene':{'id':50,'enable':'0'}") + ","
                + task(4, ",'payrollscenev':{'id':61,'isenableatt':true,'periodtype':{'id':5}}") + "]}");
        // Task 2 gets the empty tax period message, task 3 the disabled scene (enable "0"), and
        // task 4 the attendance date message because its scene version enables attendance. Task 1
        // alone passes.
        assertEquals(List.of("“税款所属期”不能为空。", "薪资核算场景已禁用，请重新选择后再保存。",
                "当前薪资期间无可用的“上个期间”或“上上个期间”，考勤起止日期生成失败。"), texts(out));
        JSONObject saved = stored(out, TASK, 1);
        // The tax start date is copied from period 7's taxstartdate.
        assertEquals("2024-01-01", saved.getString("TAXSTARTDATE"));
        // Task 1 was sent with tasktype "2" and islimitadd true, but is stored with islimitadd
        // false.
        assertFalse(saved.getBooleanValue("islimitadd"));
        // The count is 3: the existing person 401 plus files 301 and 302 from group 40.
        assertEquals(3, saved.getIntValue("calpersoncount"));
        assertEquals(3, all(out, "hsas_calperson").size());
        assertEquals(1, all(out, "hsas_calprogress").size());
        // File 303 is in the task through person 401 but belongs to group 41 rather than the
        // task's group 40, so it gets the single diff row with difftype "2".
        JSONArray diffs = all(out, "hsas_calpersondiff");
        assertEquals(1, diffs.size());
        assertEquals(303L, diffs.getJSONObject(0).getJSONObject("salaryfile").getLongValue("id"));
        assertEquals("2", diffs.getJSONObject(0).getString("difftype"));
    }

    @Test
    void deleteRemovesTheTasksRecordsAndKeepsTasksInUse() {
        // Task 1 (status "1") can be deleted. Task 2 (status "3") fails the status rule. Task 3
        // (status "6") passes the status rule but has calpersoncount 2.
        JSONObject out = run("'hsas_calpayrolltask':[{'id':1,'taskstatus':'1'},{'id':2,'taskstatus':'3'},{'id':3,'taskstatus':'6','calpersoncount':2}],"
                + "'hsas_calrecord':[{'id':11,'caltask':1},{'id':12,'caltask':2}],'hsas_calrequest':[{'id':21,'caltask':1}],"
                + "'hsas_retrocalperson':[{'id':31,'caltask':1}]",
                "{'entity':'hsas_calpayrolltask','key':'delete','ids':[1,2,3]}");
        assertEquals(List.of("核算任务状态不为“已创建”、“未计算”、“已废弃”，不符合删除条件。", "该任务中包含计薪人员，无法删除。"), texts(out));
        // Only task 1 goes, taking its calrecord 11, calrequest 21 and retrocalperson 31 with it.
        // Record 12 of the kept task 2 stays.
        assertEquals(List.of(2L, 3L), all(out, TASK).stream().map(r -> ((JSONObject) r).getLong("id")).toList());
        assertEquals(List.of(12L), all(out, "hsas_calrecord").stream().map(r -> ((JSONObject) r).getLong("id")).toList());
        assertEquals(0, all(out, "hsas_calrequest").size());
        assertEquals(0, all(out, "hsas_retrocalperson").size());
    }

    @Test
    void abandonDisusesOnlyCreatedOrUncalculatedTasks() {
        // Task 1 in status "2" is abandoned to "6". Task 2, already "6", is refused and stays
        // unchanged.
        JSONObject out = run("'hsas_calpayrolltask':[{'id':1,'taskstatus':'2'},{'id':2,'taskstatus':'6'}]",
                "{'entity':'hsas_calpayrolltask','key':'abandon','ids':[1,2]}");
        assertEquals(List.of("核算任务状态不为“已创建”、“未计算”，不符合废弃条件。"), texts(out));
        assertEquals("6", stored(out, TASK, 1).getString("taskstatus"));
        assertEquals("6", stored(out, TASK, 2).getString("taskstatus"));
    }
}
