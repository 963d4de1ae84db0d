/*
 * Tests for the approval bill operations. Each test writes a store as a fragment of single-quoted
 * JSON entity arrays and sends one operation request through run. It then checks the output's
 * messages, or its stored and all arrays. The helpers person, bill and createData build those
 * fragments, so every record reaches the same task 900 and org 7. The create test passes the first
 * output's store into a second run, so submit sees the bill that create just made. The permission
 * test sets a system property and clears it in a finally block, which keeps it from reaching other
 * tests in the same JVM.
 */
package kd.swc.hsas.opplugin.web.approvebill;

import static host.Run.all;
import static host.Run.messages;
import static host.Run.run;
import static host.Run.stored;
import static host.Run.success;
import static host.Run.texts;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

/** Each approval bill op as the host runs it: a JSON input through the start's OperationServiceImpl. */
class ApproveBillOpsTest {
    /**
     * The single payroll task that every person built by person points to through caltask; tests
     * join it to their store with a comma.
     */
    private static final String TASK = "'hsas_calpayrolltask':[{'id':900,'number':'T900'}]";

    /**
     * Derived ids are made by joining strings, not by adding: for id 11, salaryfilev is 711 with
     * number SF11, employee is 511 and salary file is 611. The number SF11 and the pair P12(E12)
     * are what the refusal messages quote. All statuses go in as strings, and an empty onHold
     * gives an empty on-hold status.
     */
    private static String person(long id, String calStatus, String payStatus, String onHold) {
        return "{'id':" + id + ",'empnumber':'E" + id + "','name':'P" + id + "','caltask':{'id':900,'$entity':'hsas_calpayrolltask'},"
                + "'calstatus':'" + calStatus + "','paystatus':'" + payStatus + "','onholdstatus':'" + onHold + "',"
                + "'salaryfilev':{'id':7" + id + ",'number':'SF" + id + "'},'employee':{'id':5" + id + "},'salaryfile':{'id':6" + id + "}}";
    }

    /**
     * Builds a bill numbered AB<id> in org 7, tied to task 900, with one calentryentity row for
     * each person id in the order given.
     */
    private static String bill(long id, String status, long... persons) {
        StringBuilder entries = new StringBuilder();
        for (long p : persons) {
            // A comma goes in only once the builder holds text, so the first entry has none; with
            // no persons, calentryentity becomes [].
            entries.append(entries.length() == 0 ? "" : ",").append("{'calpersonid':").append(p).append('}');
        }
        return "{'id':" + id + ",'billno':'AB" + id + "','billstatus':'" + status + "','org':{'id':7,'$entity':'bos_org'},"
                + "'caltasks':[{'fbasedataid':900}],'calentryentity':[" + entries + "]}";
    }

    /**
     * The amount only reaches calc table 71 (person 11's result), while table 72 holds a fixed
     * 1500 for the same item 55, so "1000" sums to 2500. Template 300 accepts on-hold records, and
     * bill 5 in status G already holds person 12 with audit status 1.
     */
    private static String createData(String amount) {
        return TASK + ",'hsas_approvebilltpl':[{'id':300,'ispaydetail':false,'isonhold':true}],"
                + "'hsas_caltable':[{'id':71,'caltableentry':[{'salaryitem':55,'calamountvalue':" + amount + "}]},"
                + "{'id':72,'caltableentry':[{'salaryitem':55,'calamountvalue':1500}]}],'hsas_calperson':["
                + person(11, "3", "0", "2").replace("'calstatus'", "'calresultid':71,'calstatus'") + ","
                + person(12, "14", "0", "").replace("'calstatus'", "'calresultid':72,'calstatus'") + "," + person(13, "1", "0", "") + "],"
                + "'hsas_approvebill':[{'id':5,'billstatus':'G','calentryentity':[{'calpersonid':12,'auditstatus':'1'}]}]";
    }

    /**
     * Every option value is a string, including the boolean isOnHold and the numeric ids.
     */
    private static final String CREATE = "{'entity':'hsas_calperson','key':'createapprovebill','ids':[11,12,13],'option':{"
            + "'approveBillTplId':'300','approveBillTplHisId':'300','isOnHold':'true','orgId':'7','orgName':'Org','taskId':'900','calTaskId':'900','pageid':'PG1'}}";

    @Test
    void createBuildsOneBillWithEntriesAccountsAndWaitingRecords() {
        // Person 13, with calc status 1, is refused, and its message comes first and names SF13;
        // persons 11 (status 3) and 12 (status 14) go on.
        JSONObject out = run(createData("1000"), CREATE);
        assertEquals("编号为SF13的档案：只可对核算状态为“审批不通过”或“已审核”，并且停缓发状态不为“止”的核算记录操作生成审批单。",
                texts(out).get(0));
        // The store keeps bill 5 at index 0 and appends the new bill, so the created bill sits at
        // index 1.
        JSONArray bills = all(out, "hsas_approvebill");
        assertEquals(2, bills.size());
        JSONObject created = bills.getJSONObject(1);
        assertEquals("A", created.getString("billstatus"));
        assertEquals("APPROVEBILL00001", created.getString("billno"));
        // Two salary files are counted because only persons 11 and 12 became entries.
        assertEquals(2, created.getIntValue("totalsalaryfilenum"));
        JSONArray entries = created.getJSONArray("calentryentity");
        assertEquals(2, entries.size());
        // The first entry takes caltableid 71 from person 11's calresultid, and the second starts
        // with audit status 0.
        assertEquals(71, entries.getJSONObject(0).getIntValue("caltableid"));
        assertEquals("0", entries.getJSONObject(1).getString("auditstatus"));
        // Bill 5's entry for person 12 is changed too, from audit status 1 to 0.
        assertEquals("0", stored(out, "hsas_approvebill", 5).getJSONArray("calentryentity").getJSONObject(0).getString("auditstatus"));
        assertEquals("11", stored(out, "hsas_calperson", 11).getString("calstatus"));
        assertEquals("11", stored(out, "hsas_calperson", 12).getString("calstatus"));
        // Item 55 gives one item account whose amount is 1000 + 1500 = 2500.
        assertEquals(2500, all(out, "hsas_itemaccount").getJSONObject(0).getIntValue("amount"));
        // The task's state count becomes one person at status 1 (person 13) and two at status 11.
        assertEquals("1:1,11:2", stored(out, "hsas_calpayrolltask", 900).getString("statecount"));
        assertEquals(7, created.getJSONObject("org").getIntValue("id"));
        assertEquals(300, created.getJSONObject("approvebilltplv").getIntValue("id"));
        // Submitted from the list, the bill keeps its on-hold record: its template takes on-hold records.
        out = run(out.getJSONObject("store").toJSONString(),
                "{'entity':'hsas_approvebill','key':'submit','ids':[" + created.getLongValue("id") + "],'option':{'source':'FormList'}}");
        // The second run takes the first run's store as its data, so it finds the created bill; it
        // moves from A to B and keeps both entries.
        assertEquals("B", stored(out, "hsas_approvebill", created.getLongValue("id")).getString("billstatus"));
        assertEquals(2, stored(out, "hsas_approvebill", created.getLongValue("id")).getJSONArray("calentryentity").size());
    }

    @Test
    void createReportsAnOverviewOverflowOnEveryRecordAndLeavesThemAsTheyWere() {
        // 9999999999999 plus 1500 does not fit the overview amount.
        JSONObject out = run(createData("9999999999999"), CREATE);
        assertFalse(success(out));
        // Message 0 is still person 13's refusal; the overflow text then follows once for each of
        // the two accepted records.
        assertEquals("审批单总览金额超出数值范围，无法生成审批单。", texts(out).get(1));
        assertEquals("审批单总览金额超出数值范围，无法生成审批单。", texts(out).get(2));
        // Person 11 keeps status 3 and no item account is stored, so a failed create leaves
        // nothing changed.
        assertEquals("3", stored(out, "hsas_calperson", 11).getString("calstatus"));
        assertNull(out.getJSONObject("store").getJSONArray("hsas_itemaccount"));
    }

    @Test
    void submitDropsStopPayRecordsAndFailsABillLeftEmpty() {
        // Bill 1 uses template 300, which does not accept on-hold records, and holds person 11 (no
        // on-hold) and person 12 (on-hold 4). Bill 2 has no template and only person 13, who is
        // also on hold 4.
        JSONObject out = run("'hsas_approvebilltpl':[{'id':300,'isonhold':false}],'hsas_calperson':[" + person(11, "11", "1", "")
                + "," + person(12, "11", "1", "4") + "," + person(13, "11", "1", "4") + "],'hsas_approvebill':["
                + bill(1, "A", 11, 12).replace("'caltasks'", "'approvebilltplv':{'id':300,'$entity':'hsas_approvebilltpl'},'caltasks'")
                + "," + bill(2, "A", 13) + "]",
                "{'entity':'hsas_approvebill','key':'submit','ids':[1,2],'option':{'source':'FormList'}}");
        // Bill 1 loses P12 and still submits, while bill 2 has nothing left, fails and stays in
        // status A.
        assertEquals("AB1：P12(E12)核算记录因停缓发状态为“停”或“止”，系统已为您自动剔除。", texts(out).get(0));
        assertEquals("AB2：单据中所有数据的停缓发状态为“停”或“止”，无法提交审批单。", texts(out).get(1));
        JSONObject submitted = stored(out, "hsas_approvebill", 1);
        assertEquals("B", submitted.getString("billstatus"));
        assertEquals(1, submitted.getJSONArray("calentryentity").size());
        // The person count follows the single entry that is left, even though the overview below
        // still counts two.
        assertEquals(1, submitted.getIntValue("totalpersonnum"));
        // The overview that the service rebuilt for the empty one stands beside the rows the op removed.
        assertEquals("900:2", submitted.getJSONArray("overviewentryentity").getJSONObject(0).getString("caltask") + ":"
                + submitted.getJSONArray("overviewentryentity").getJSONObject(0).getString("personcount"));
        assertEquals("A", stored(out, "hsas_approvebill", 2).getString("billstatus"));
        // The dropped person 12 falls back to status 3, while person 13 in the failed bill keeps
        // status 11.
        assertEquals("3", stored(out, "hsas_calperson", 12).getString("calstatus"));
        assertEquals("11", stored(out, "hsas_calperson", 13).getString("calstatus"));
    }

    @Test
    void submitFromTheFormResetsTheRecordsItDrops() {
        // With no source option the request counts as a form submit, and the store has no
        // template; person 12, on hold 4, is dropped and reset just the same.
        JSONObject out = run("'hsas_calperson':[" + person(11, "11", "1", "") + "," + person(12, "11", "1", "4") + "],"
                + "'hsas_approvebill':[" + bill(1, "A", 11, 12) + "]", "{'entity':'hsas_approvebill','key':'submit','ids':[1]}");
        assertEquals(1, stored(out, "hsas_approvebill", 1).getJSONArray("calentryentity").size());
        assertEquals("3", stored(out, "hsas_calperson", 12).getString("calstatus"));
    }

    @Test
    void unsubmitPutsRecordsBackToWaitingAndRefusesUnsubmittedBills() {
        // Bill 1 is submitted (B) and bill 2 is not (A); only bill 2 is refused, so exactly one
        // message comes back.
        JSONObject out = run(TASK + ",'hsas_calperson':[" + person(11, "12", "1", "") + "," + person(12, "12", "1", "")
                + "],'hsas_approvebill':[" + bill(1, "B", 11) + "," + bill(2, "A", 12) + "]",
                "{'entity':'hsas_approvebill','key':'unsubmit','ids':[1,2]}");
        assertEquals(1, messages(out).size());
        assertEquals("AB2：只能撤回单据状态为“已提交”的审批单。", texts(out).get(0));
        assertEquals("A", stored(out, "hsas_approvebill", 1).getString("billstatus"));
        // Person 11 goes from status 12 back to 11, and person 12 of the refused bill keeps status
        // 12.
        assertEquals("11", stored(out, "hsas_calperson", 11).getString("calstatus"));
        assertEquals("12", stored(out, "hsas_calperson", 12).getString("calstatus"));
    }

    @Test
    void deleteResetsRecordsByTheTasksOtherBillsAndRemovesItemAccounts() {
        // Person 12 also sits in bill 2 (C) and bill 3 (G). After bill 1 is deleted it takes
        // status 14 rather than 3, while person 11, in no other bill, takes 3. Bill 2 is refused
        // because its status is C.
        JSONObject out = run(TASK + ",'hsas_calperson':[" + person(11, "11", "1", "") + "," + person(12, "11", "1", "")
                + "],'hsas_approvebill':[" + bill(1, "A", 11, 12) + "," + bill(2, "C", 12) + "," + bill(3, "G", 12) + "],"
                + "'hsas_itemaccount':[{'id':81,'approvebill':1,'salaryitem':55},{'id':82,'approvebill':2,'salaryitem':55}]",
                "{'entity':'hsas_approvebill','key':'delete','ids':[1,2]}");
        assertEquals("AB2：只能删除单据状态为“暂存”或“已废弃”的审批单。", texts(out).get(0));
        assertNull(stored(out, "hsas_approvebill", 1));
        assertEquals("3", stored(out, "hsas_calperson", 11).getString("calstatus"));
        assertEquals("14", stored(out, "hsas_calperson", 12).getString("calstatus"));
        // Only item account 81 belonged to bill 1; account 82 belongs to the refused bill 2.
        assertNull(stored(out, "hsas_itemaccount", 81));
        // The task's total count is set to 2.
        assertEquals(2, stored(out, "hsas_calpayrolltask", 900).getIntValue("totalcount"));
    }

    @Test
    void abandonEndsTheProcessOfANotPassedBill() {
        // The workflow instance is matched to bill 1 through its businesskey '1'.
        JSONObject out = run("'hsas_calperson':[" + person(11, "14", "1", "") + "," + person(12, "11", "1", "")
                + "],'hsas_approvebill':[" + bill(1, "G", 11) + "," + bill(2, "A", 12) + "],"
                + "'wf_processinstance':[{'id':70,'businesskey':'1','state':'running'}]",
                "{'entity':'hsas_approvebill','key':'abandon','ids':[1,2]}");
        assertEquals("AB2：只能对审批状态为“审批不通过”的审批单操作废弃。", texts(out).get(0));
        // Bill 1 in status G becomes F, its person returns to status 3 and the running instance is
        // marked abandoned; bill 2 in status A is refused and left as it was.
        assertEquals("F", stored(out, "hsas_approvebill", 1).getString("billstatus"));
        assertEquals("3", stored(out, "hsas_calperson", 11).getString("calstatus"));
        assertEquals("abandoned", stored(out, "wf_processinstance", 70).getString("state"));
        assertEquals("A", stored(out, "hsas_approvebill", 2).getString("billstatus"));
    }

    @Test
    void disapproveAbandonsUnpaidDetailsAndRefusesPaidOrUnapprovedBills() {
        // Bill 1's person 11 has pay detail 41 in pay state 1. Bill 2's person 12 has detail 42 in
        // pay state 3 and is refused, and bill 3, in status A, is refused too, so two messages
        // come back.
        JSONObject out = run("'hsas_calperson':[" + person(11, "13", "1", "") + "," + person(12, "13", "3", "")
                + "],'hsas_paydetail':[{'id':41,'calpersonid':11,'paystate':'1'},{'id':42,'calpersonid':12,'paystate':'3'}],"
                + "'hsas_approvebill':[" + bill(1, "C", 11) + "," + bill(2, "C", 12) + "," + bill(3, "A", 11) + "]",
                "{'entity':'hsas_approvebill','key':'disapprove','ids':[1,2,3]}");
        assertEquals(2, messages(out).size());
        // startsWith is used because the refusal text carries more after this first sentence.
        assertTrue(texts(out).get(0).startsWith("反审批失败：存在发放状态和工资条状态不满足条件的薪资数据。"));
        assertEquals("反审批失败：只能对审批状态为“审批通过”的审批单操作反审批。", texts(out).get(1));
        assertEquals("F", stored(out, "hsas_approvebill", 1).getString("billstatus"));
        JSONObject person = stored(out, "hsas_calperson", 11);
        // Person 11 goes back to calc status 3 and pay status 0, and its unpaid detail is marked
        // abandoned.
        assertEquals("3", person.getString("calstatus"));
        assertEquals("0", person.getString("paystatus"));
        assertEquals("1", stored(out, "hsas_paydetail", 41).getString("abandonedstatus"));
        assertEquals("13", stored(out, "hsas_calperson", 12).getString("calstatus"));
        // The store holds no pay detail lock rows once the run ends.
        assertEquals(0, all(out, "hsas_paydetaillock").size());
    }

    @Test
    void disapproveRefusesARecordLockedByAnotherOperation() {
        // An existing lock on person 11 from another batch blocks the bill; the message quotes the
        // lock's operate value and salary file SF11.
        JSONObject out = run("'hsas_calperson':[" + person(11, "13", "1", "") + "],'hsas_approvebill':[" + bill(1, "C", 11) + "],"
                + "'hsas_paydetaillock':[{'id':60,'calpersonid':11,'operate':'resend','batchid':'b1'}]",
                "{'entity':'hsas_approvebill','key':'disapprove','ids':[1]}");
        assertEquals("编号为SF11的档案：发放明细正在进行“resend”操作，请稍后再试。", texts(out).get(0));
        assertEquals("C", stored(out, "hsas_approvebill", 1).getString("billstatus"));
    }

    @Test
    void billOpsRefuseBillsOfOrgsOutsideThePermission() {
        // Org 8 is the only permitted org, while every bill built by bill is in org 7, so the
        // unsubmit is refused and the bill stays B.
        System.setProperty("host.permorgs", "8");
        try {
            JSONObject out = run("'hsas_approvebill':[" + bill(1, "B", 11) + "]", "{'entity':'hsas_approvebill','key':'unsubmit','ids':[1]}");
            assertEquals("您仅有审批单的部分数据权限，无法进行操作。", texts(out).get(0));
            assertEquals("B", stored(out, "hsas_approvebill", 1).getString("billstatus"));
        } finally {
            System.clearProperty("host.permorgs");
        }
    }

    @Test
    void templateChangeSaveRebuildsTheChangedVersionsOfTheBusinessObject() {
        // Versions 300 and 301 share boid 300, and only 301 (datastatus -3) is saved.
        JSONObject out = run("'hsas_approvebilltpl':[{'id':300,'boid':300,'datastatus':'1','itementry':[{'salaryitem':{'id':56}}]},"
                + "{'id':301,'boid':300,'datastatus':'-3','itementry':[{'salaryitem':{'id':58},'seq':2},{'salaryitem':{'id':57},'seq':1}]}]",
                "{'entity':'hsas_approvebilltpl','key':'changesave','ids':[301]}");
        // showitemids follows seq rather than list order: item 57 (seq 1) comes before 58 (seq 2).
        // Version 300 gets no value.
        assertEquals("57,58", stored(out, "hsas_approvebilltpl", 301).getString("showitemids"));
        assertNull(stored(out, "hsas_approvebilltpl", 300).getString("showitemids"));
    }

    @Test
    void templateSaveMarksEffectiveAndOnlyValidateStores() {
        // An empty string is an empty store; a saved row is stored with iseffect true.
        JSONObject out = run("", "{'entity':'hsas_approvebilltpl','key':'save','rows':[{'number':'TPL2'}]}");
        assertTrue(all(out, "hsas_approvebilltpl").getJSONObject(0).getBooleanValue("iseffect"));
        // With onlyValidate the same row fails and nothing is stored.
        out = run("", "{'entity':'hsas_approvebilltpl','key':'save','rows':[{'number':'TPL2'}],'option':{'onlyValidate':'true'}}");
        assertFalse(success(out));
        assertNull(out.getJSONObject("store").getJSONArray("hsas_approvebilltpl"));
    }

    @Test
    void templateDeleteRemovesTheTemplate() {
        // Of two templates, only id 301 is deleted and 300 stays.
        JSONObject out = run("'hsas_approvebilltpl':[{'id':300},{'id':301}]", "{'entity':'hsas_approvebilltpl','key':'delete','ids':[301]}");
        assertTrue(success(out));
        assertNull(stored(out, "hsas_approvebilltpl", 301));
        assertEquals(1, all(out, "hsas_approvebilltpl").size());
    }
}
