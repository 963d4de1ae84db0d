package kd.swc.hsas.opplugin.web.cal;

import static host.Run.all;
import static host.Run.indexed;
import static host.Run.stored;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import host.Run;

/** Audit, unaudit, approve, disapprove and delete pay details of calculation records, as the host runs them. */
class CalTableOpsTest {
    /** Task 7's scene has the common scheme with approval on; task 8's has one without; task 9 is a retro task. */
    private static final String BASE = "'hsas_aftercaltype':[{'id':1010,'number':'S1','calapprove':true},{'id':1020,'number':'S2'}],"
        + "'hsas_payrollscene':[{'id':30,'aftercaltype':1010},{'id':31,'aftercaltype':1020}],"
        + "'hsas_calpayrolltask':[{'id':7,'payrollscene':30,'tasktype':'1'},{'id':8,'payrollscene':31},{'id':9,'payrollscene':30,'tasktype':'2'}]";

    private static String person(long id, long task, String calstatus, String paystatus, String more) {
        return "{'id':" + id + ",'calstatus':'" + calstatus + "','paystatus':'" + paystatus + "','salaryfile':{'number':'F" + id + "'},"
            + "'salaryfilev':{'number':'F" + id + "'},'caltask':{'id':" + task + ",'$entity':'hsas_calpayrolltask'}" + more + "}";
    }

    private static JSONObject run(String persons, String more, String key, String option) {
        return Run.run("{" + BASE + ",'hsas_calperson':[" + persons + "]" + more + "}",
            "{'entity':'hsas_calperson','key':'" + key + "','ids':[1,2,3],'option':{" + option + "}}");
    }

    @Test
    void auditAuditsCalculatedRecordsCreatesTheirPayDetailsAndAsksTheTaxService() {
        JSONObject r = run(person(1, 7, "2", "0", "") + "," + person(2, 7, "1", "0", "") + "," + person(3, 7, "2", "0", ",'onholdstatus':'4'"), "",
            "audit", "'needCreate':'1','openTaxCal':'1'");
        assertEquals(List.of("1:编号为F2的档案：核算结果不是已计算状态，无法审核。", "2:编号为F3的档案：核算记录为终止发放状态，无法审核。"), indexed(r));
        assertEquals("3", stored(r, "hsas_calperson", 1).getString("calstatus"));
        assertEquals("1", stored(r, "hsas_calperson", 1).getString("paystatus"));
        assertEquals(1L, all(r, "hsas_paydetail").getJSONObject(0).getLongValue("calpersonid"));
        assertTrue(all(r, "host_servicecall").getJSONObject(0).getString("params").contains("\"status\":\"2\""));
        assertEquals("audit", all(r, "host_transtask").getJSONObject(0).getString("action"));
        assertEquals("1:1,2:1,3:1", stored(r, "hsas_calpayrolltask", 7).getString("statecount"));
    }

    @Test
    void auditOfTwoTasksTakesEachTasksTaxSwitchAndQueuesATransTaskForEach() {
        System.setProperty("host.taxcal.countries", "2");
        try {
            JSONObject r = Run.run("{" + BASE.replace("{'id':8,", "{'id':8,'country':{'id':2},") + ",'hsas_calperson':["
                + person(1, 7, "2", "0", "") + "," + person(2, 8, "2", "0", "") + "]}", "{'entity':'hsas_calperson','key':'audit','ids':[1,2]}");
            assertEquals(1, all(r, "host_servicecall").size());
            assertTrue(all(r, "host_servicecall").getJSONObject(0).getString("params").contains("\"data\":[2]"));
            assertEquals(2, all(r, "host_transtask").size());
        } finally {
            System.clearProperty("host.taxcal.countries");
        }
    }

    @Test
    void unauditReturnsAuditedRecordsDropsTheirPayDetailsAndFreeAllotDetails() {
        JSONObject r = run(person(1, 7, "3", "1", ",'calresultid':900") + "," + person(2, 7, "3", "1", ",'bizdatagenstatus':'2'") + ","
            + person(3, 7, "4", "1", ""), ",'hsas_paydetail':[{'id':40,'calpersonid':1,'abandonedstatus':false}],"
            + "'pcs_allotdetail':[{'id':50,'caltableid':900,'caltask':{'id':7},'allotbillstatus':'A'}]", "unaudit", "");
        assertEquals(List.of("1:编号为F2的档案：生成业务数据状态为已生成的数据不允许进行反审核。", "2:编号为F3的档案：核算记录已经审批，无法反审核。"), indexed(r));
        assertEquals("2", stored(r, "hsas_calperson", 1).getString("calstatus"));
        assertEquals("0", stored(r, "hsas_calperson", 1).getString("paystatus"));
        assertEquals(0, all(r, "hsas_paydetail").size() + all(r, "pcs_allotdetail").size());
    }

    @Test
    void approveSetsApprovalResetsFailedPayAndMarksThePayDetails() {
        JSONObject r = run(person(1, 7, "3", "5", "") + "," + person(2, 7, "2", "1", "") + "," + person(3, 8, "3", "1", ""),
            ",'hsas_paydetail':[{'id':40,'calpersonid':1,'paystate':'5','abandonedstatus':false}]", "approve", "");
        assertEquals(List.of("2:该核算任务的核算后处理方案S2中未启用薪资审批业务。", "1:编号为F2的档案：核算结果未审核，无法审批。"), indexed(r));
        assertEquals("4", stored(r, "hsas_calperson", 1).getString("calstatus"));
        assertEquals("1", stored(r, "hsas_calperson", 1).getString("paystatus"));
        assertEquals("1", stored(r, "hsas_paydetail", 40).getString("paystate"));
        assertEquals("3", stored(r, "hsas_calperson", 3).getString("calstatus"));
    }

    @Test
    void disapproveAbandonsUnpaidPayDetailsReturnsToAuditedAndUnlocks() {
        JSONObject r = run(person(1, 7, "4", "1", "") + "," + person(2, 7, "3", "1", "") + "," + person(3, 7, "4", "3", ""),
            ",'hsas_paydetail':[{'id':40,'calpersonid':1,'paystate':'1','abandonedstatus':false}],"
            + "'hsas_paydetaillock':[{'id':60,'calpersonid':1,'operate':'disapprove','batchid':'"
            + java.util.UUID.nameUUIDFromBytes("disapprove[1]".getBytes(java.nio.charset.StandardCharsets.UTF_8)) + "'}]", "disapprove",
            "'paydetaillock_operate':'disapprove','paydetaillock_batchid':'[1]'");
        assertEquals(List.of("1:编号为F2的档案：核算记录未审批，无法反审批。", "2:编号为F3的档案：核算结果已进入付款阶段，无法反审批。"), indexed(r));
        assertEquals("3", stored(r, "hsas_calperson", 1).getString("calstatus"));
        assertEquals("0", stored(r, "hsas_calperson", 1).getString("paystatus"));
        assertEquals("1", stored(r, "hsas_paydetail", 40).getString("abandonedstatus"));
        assertEquals(0, all(r, "hsas_paydetaillock").size());
    }

    @Test
    void deletePayDetailRecoversReleasedSlipsAbandonsExportingAndExportedDetailsAndDeletesTheRest() {
        JSONObject r = run(person(1, 7, "4", "1", ",'isneedpaydetail':true,'salarystatus':'3'") + "," + person(2, 7, "4", "0", "") + ","
            + person(3, 9, "4", "1", ""), ",'hsas_paydetail':[{'id':40,'calpersonid':1,'bankofferstatus':'1','abandonedstatus':false},"
            + "{'id':41,'calpersonid':1,'bankofferstatus':'0','abandonedstatus':false},"
            + "{'id':42,'calpersonid':1,'bankofferstatus':'3','abandonedstatus':false}]", "deletepaydetail", "");
        assertEquals(List.of("2:该核算任务为回溯任务，不可进行删除发放明细操作。", "1:编号为F2的档案：未生成发放明细，无法删除发放明细。"), indexed(r));
        assertEquals("0", stored(r, "hsas_calperson", 1).getString("paystatus"));
        assertEquals(2, all(r, "hsas_paydetail").size());
        assertTrue(stored(r, "hsas_paydetail", 40).getBooleanValue("abandonedstatus"));
        assertTrue(stored(r, "hsas_paydetail", 42).getBooleanValue("abandonedstatus"));
        assertTrue(all(r, "host_servicecall").getJSONObject(0).getString("params").contains("\"calPersonIdList\":[1]"));
    }
}
