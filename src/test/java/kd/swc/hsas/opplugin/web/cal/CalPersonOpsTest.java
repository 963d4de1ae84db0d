package kd.swc.hsas.opplugin.web.cal;

import static host.Run.all;
import static host.Run.indexed;
import static host.Run.run;
import static host.Run.stored;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

/** Deleting calculation persons and creating their pay status, as the host runs them. */
class CalPersonOpsTest {
    private static final String TASKS = "'hsas_calpayrolltask':[{'id':7,'taskstatus':'2','calpersoncount':3},{'id':8,'taskstatus':'5'}]";

    private static String person(long id, long task, String calstatus) {
        return "{'id':" + id + ",'filenumber':'F" + id + "','calstatus':'" + calstatus + "','paystatus':'0','caltask':{'id':" + task
            + ",'$entity':'hsas_calpayrolltask'}}";
    }

    @Test
    void deleteRemovesUncalculatedPersonsWithTheirDataAndRecountsTheTask() {
        JSONObject r = run("{" + TASKS + ",'hsas_calperson':[" + person(1, 7, "1") + "," + person(2, 7, "3") + "," + person(3, 7, "1") + ","
            + person(4, 8, "1") + "],'hsas_calpersonmark':[{'id':50,'calperson':1}],'hsas_retrocalperson':[{'id':60,'caltask':7,'calperson':1}],"
            + "'hsas_calresultcover':[{'id':70,'calpersonid':1},{'id':71,'calpersonid':3},{'id':72,'calpersonid':2}],"
            + "'hsas_calpersonproration':[{'id':80,'calpersonid':1}]}", "{'entity':'hsas_calperson','key':'delete','ids':[1,2,4,3]}");
        assertEquals(List.of("1:F2：删除失败，只可对核算状态为“未计算”的核算人员记录操作删除。", "2:核算任务已审批通过，不允许再删除核算人员。"), indexed(r));
        assertEquals(List.of(2L, 4L), all(r, "hsas_calperson").stream().map(p -> ((com.alibaba.fastjson.JSONObject) p).getLong("id")).toList());
        assertEquals(0, all(r, "hsas_calpersonmark").size() + all(r, "hsas_retrocalperson").size() + all(r, "hsas_calpersonproration").size());
        assertEquals(72L, all(r, "hsas_calresultcover").getJSONObject(0).getLongValue("id"));
        assertEquals(1, stored(r, "hsas_calpayrolltask", 7).getIntValue("calpersoncount"));
        assertEquals("3:1", stored(r, "hsas_calpayrolltask", 7).getString("statecount"));
    }

    @Test
    void aSyncDeleteSkipsTheChecksAndTheTaskRefresh() {
        JSONObject r = run("{" + TASKS + ",'hsas_calperson':[" + person(1, 7, "3") + "," + person(2, 7, "1") + "]}",
            "{'entity':'hsas_calperson','key':'delete','ids':[1],'option':{'hr_hrdmsynctag_of_datasource':'true'}}");
        assertEquals(List.of(), indexed(r));
        assertEquals(1, all(r, "hsas_calperson").size());
        assertEquals(3, stored(r, "hsas_calpayrolltask", 7).getIntValue("calpersoncount"));
    }

    @Test
    void createPayMovesNotCreatedToUnpaid() {
        JSONObject r = run("{'hsas_calperson':[" + person(1, 7, "3") + "," + person(2, 7, "3").replace("'paystatus':'0'", "'paystatus':'3'") + "]}",
            "{'entity':'hsas_calperson','key':'createpay','ids':[1,2]}");
        assertEquals("1", stored(r, "hsas_calperson", 1).getString("paystatus"));
        assertEquals("3", stored(r, "hsas_calperson", 2).getString("paystatus"));
    }
}
