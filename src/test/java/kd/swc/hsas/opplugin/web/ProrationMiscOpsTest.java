/*
 * Runs proration, person change, insurance, cost allocation, data grade, secret key and report
 * scheme operations through the test host. Each test works on a small seeded store and asserts
 * both the returned messages and what the store holds afterwards. Most tests mix passing and
 * failing records in one batch, showing that the failing record is reported and left unchanged
 * while the others are processed. FILE and RULE are fixtures shared by the proration event tests.
 */
package kd.swc.hsas.opplugin.web;

import static host.Run.all;
import static host.Run.messages;
import static host.Run.result;
import static host.Run.run;
import static host.Run.stored;
import static host.Run.success;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

/** The proration, person change, insurance, cost, data grade, secret key and report scheme ops as the host runs them. */
class ProrationMiscOpsTest {
    /**
     * Salary file 10 of employee Zhang, in organization 1 and region 86. Its firstbsed of
     * 2024-01-01 is the earliest date the proration event save accepts.
     */
    private static final String FILE = "{'id':10,'number':'F10','org':{'id':1},'payrollregion':{'id':86},'firstbsed':'2024-01-01',"
            + "'employee':{'id':5,'name':'Zhang'}}";
    /**
     * Rule 50 for country 86 and use organization 1. Its single entry maps change reason 20 to
     * type "1" and item 700, and the event save copies both from it.
     */
    private static final String RULE = "{'id':50,'country':{'id':86},'useorg':{'id':1},'entryentity':[{'changereason':{'id':20},"
            + "'prorationtype':'1','prorationitem':[{'fbasedataid':{'id':700},'fbasedataid_id':700}]}]}";

    @Test
    void dataGradeSaveDerivesTheUniqueCodeFromTheNumber() {
        // "G01" becomes "BR_G01", while an empty number leaves uniquecode unset.
        JSONObject out = run("{}", "{'entity':'hsas_datagrade','key':'save','rows':[{'id':1,'number':'G01'},{'id':2,'number':''}]}");
        assertEquals("BR_G01", stored(out, "hsas_datagrade", 1).getString("uniquecode"));
        assertNull(stored(out, "hsas_datagrade", 2).getString("uniquecode"));
    }

    @Test
    void dataGradeSubmitNeedsRowsAndDerivesTheUniqueCode() {
        // Record 2 has no dataentry rows, so the validator keeps it back with its message and no
        // status. Record 1 moves to "B" and gets its code derived from "005".
        JSONObject out = run("{'hsas_datagrade':[{'id':1,'number':'005','dataentry':[{'level':'1'}]},{'id':2,'number':'006'}]}",
                "{'entity':'hsas_datagrade','key':'submit','ids':[1,2]}");
        assertEquals("请至少维护一行分级数据后再提交。", messages(out).getJSONObject(0).getString("message"));
        assertEquals("B", stored(out, "hsas_datagrade", 1).getString("status"));
        assertEquals("BR_005", stored(out, "hsas_datagrade", 1).getString("uniquecode"));
        assertNull(stored(out, "hsas_datagrade", 2).getString("status"));
    }

    @Test
    void insuranceSaveFillsTheInsuranceItem() {
        // Entry 0's insuranceitem 7 exists in the seed, so its siitem is filled from it. Entry 1
        // already has siitem 9, which sets insuranceitem to 9 in place of 5.
        JSONObject out = run("{'sitbs_insuranceitem':[{'id':7,'number':'SI7'}]}", "{'entity':'hsas_insurancedata','key':'save','rows':["
                + "{'id':1,'entryentity':[{'insuranceitem':7},{'insuranceitem':5,'siitem':{'id':9}}]}]}");
        JSONArray entry = stored(out, "hsas_insurancedata", 1).getJSONArray("entryentity");
        assertEquals("SI7", entry.getJSONObject(0).getJSONObject("siitem").getString("number"));
        assertEquals(9, entry.getJSONObject(1).getIntValue("insuranceitem"));
    }

    @Test
    void insuranceChangeAppliesTheOptionsToUnusedRowsOnly() {
        // Only record 1 has usestatus "0". Record 2 is reported by employee name and period number
        // and gets no withholdtype. The month "2024-05" is stored as its first day, and
        // payrollgroup "30" is stored as 30.
        JSONObject out = run("{'hsas_insurancedata':[{'id':1,'usestatus':'0'},{'id':2,'usestatus':'1','sinsurperiodnumber':'P2',"
                + "'employee':{'name':'Li'}}]}", "{'entity':'hsas_insurancedata','key':'change','ids':[1,2],"
                + "'option':{'withholddate':'2024-05','withholdtype':'2','payrollgroup':'30'}}");
        assertEquals("Li（P2）：仅可调整状态为“未使用”的社保数据。", messages(out).getJSONObject(0).getString("message"));
        assertEquals("2024-05-01", stored(out, "hsas_insurancedata", 1).getString("withholddate"));
        assertEquals(30, stored(out, "hsas_insurancedata", 1).getIntValue("payrollgroup"));
        assertNull(stored(out, "hsas_insurancedata", 2).get("withholdtype"));
    }

    @Test
    void insuranceChangeFailsOnABadMonth() {
        // A withholddate that is not a month fails the whole operation, so even the unused record
        // 1 gets no withholdtype.
        JSONObject out = run("{'hsas_insurancedata':[{'id':1,'usestatus':'0'}]}", "{'entity':'hsas_insurancedata','key':'change',"
                + "'ids':[1],'option':{'withholddate':'May','withholdtype':'2','payrollgroup':''}}");
        assertFalse(success(out));
        assertNull(stored(out, "hsas_insurancedata", 1).get("withholdtype"));
    }

    @Test
    void personChangeAbandonAbandonsItsAutoEventsUnlessReferenced() {
        // C1 and C3 are active and complete, while C2 is already abandoned.
        String changes = "'hsas_personchange':[{'id':1,'number':'C1','status':'1','salaryfile':{'id':10},'changereason':{'id':20},"
                + "'changedate':'2024-03-01'},{'id':2,'number':'C2','status':'0'},{'id':3,'number':'C3','status':'1',"
                + "'salaryfile':{'id':11},'changereason':{'id':20},'changedate':'2024-03-01'}]";
        // Event 100 is C1's generated event: source "2", with the same file, reason and date.
        // Event 101 matches C3 but is referenced (referencestatus "2").
        String events = "'hsas_prorationevent':[{'id':100,'source':'2','eventstatus':'1','salaryfile':{'id':10},'changereason':{'id':20},"
                + "'prorationdate':'2024-03-01'},{'id':101,'source':'2','eventstatus':'1','referencestatus':'2','salaryfile':{'id':11},"
                + "'changereason':{'id':20},'prorationdate':'2024-03-01'}]";
        // C2 is rejected by the validator. C1 is abandoned and its event 100 moves to "2". C3's
        // event stays at "1", and C3 records an error message instead.
        JSONObject out = run("{" + changes + "," + events + "}", "{'entity':'hsas_personchange','key':'abandon','ids':[1,2,3]}");
        assertEquals("C2：人员变动已废弃，无需再次废弃。", messages(out).getJSONObject(0).getString("message"));
        assertEquals("2", stored(out, "hsas_prorationevent", 100).getString("eventstatus"));
        assertEquals("1", stored(out, "hsas_prorationevent", 101).getString("eventstatus"));
        assertEquals("0", stored(out, "hsas_personchange", 1).getString("status"));
        assertEquals("人员变动生成的分段事件已被引用，无法废弃。", stored(out, "hsas_personchange", 3).getString("errormsg"));
    }

    @Test
    void personChangeGenProrationKeepsOutAbandonedGeneratedAndIncomplete() {
        // C1 is complete, C2 is already generated, and C3 lacks a reason and a date. Only C1
        // passes, which is why successPkIds starts with 1.
        JSONObject out = run("{'hsas_personchange':[{'id':1,'number':'C1','status':'1','salaryfile':{'id':10},'changereason':{'id':20},"
                + "'changedate':'2024-03-01'},{'id':2,'number':'C2','status':'1','generatedstatus':'1'},{'id':3,'number':'C3',"
                + "'status':'1','salaryfile':{'id':10}}]}", "{'entity':'hsas_personchange','key':'genproration','ids':[1,2,3]}");
        assertEquals(2, messages(out).size());
        assertEquals("C2：人员变动已生成分段事件，无需再次生成。", messages(out).getJSONObject(0).getString("message"));
        assertEquals("C3：薪资档案、变动原因和变动日期不能为空。", messages(out).getJSONObject(1).getString("message"));
        assertEquals(1, result(out).getJSONArray("successPkIds").getIntValue(0));
    }

    @Test
    void prorationEventAbandonMarksEventsButNotReferencedOnes() {
        // Event 2 is referenced and rejected. Event 1 is abandoned, and its modifier is set to 1.
        JSONObject out = run("{'hsas_prorationevent':[{'id':1,'eventstatus':'1'},{'id':2,'eventstatus':'1','referencestatus':'2'}]}",
                "{'entity':'hsas_prorationevent','key':'abandon','ids':[1,2]}");
        assertEquals("已引用的数据不允许废弃。", messages(out).getJSONObject(0).getString("message"));
        assertEquals("2", stored(out, "hsas_prorationevent", 1).getString("eventstatus"));
        assertEquals(1, stored(out, "hsas_prorationevent", 1).getIntValue("modifier"));
        assertEquals("1", stored(out, "hsas_prorationevent", 2).getString("eventstatus"));
    }

    @Test
    void prorationEventSaveTakesTypeAndItemsFromTheRuleAndRejectsBadRows() {
        // A row template on file 10, rule 50 and reason 20, where only the date varies.
        String row = "{'salaryfile':" + FILE + ",'prorationgenrule':{'id':50},'changereason':{'id':20},'prorationdate':'%s'}";
        // Stored event 9 already uses file 10, reason 20 and date 2024-04-01. Of the new rows:
        // 2024-03-01 passes, 2023-12-01 falls before firstbsed 2024-01-01 and is fatal, 2024-04-01
        // duplicates event 9, and the fourth row lacks changereason and is reported at index 3.
        JSONObject out = run("{'hsas_salaryfile':[" + FILE + "],'hsas_prorationgenrule':[" + RULE + "],'hsas_prorationevent':["
                + "{'id':9,'eventstatus':'1','salaryfile':{'id':10},'prorationgenrule':{'id':50},'changereason':{'id':20},"
                + "'prorationdate':'2024-04-01'}]}", "{'entity':'hsas_prorationevent','key':'save','rows':["
                + String.format(row, "2024-03-01") + "," + String.format(row, "2023-12-01") + "," + String.format(row, "2024-04-01")
                + ",{'salaryfile':{'id':10},'prorationgenrule':{'id':50},'prorationdate':'2024-03-01'}]}");
        JSONArray messages = messages(out);
        assertEquals(3, messages.size());
        assertEquals("Zhang的分段日期不能早于薪资档案的最早生效日期。", messages.getJSONObject(0).getString("message"));
        assertEquals("FatalError", messages.getJSONObject(0).getString("level"));
        assertEquals("请填写变动原因，并重新检查后再导入数据。", messages.getJSONObject(1).getString("message"));
        assertEquals(3, messages.getJSONObject(1).getIntValue("index"));
        assertEquals("已存在相同“档案”、“分段日期”、“变动原因”，“分段类型”的数据，请重新检查后再导入数据。", messages.getJSONObject(2).getString("message"));
        // The one saved row takes prorationtype "1" and item 700 from rule 50.
        JSONObject saved = stored(out, "hsas_prorationevent", ((Number) result(out).getJSONArray("successPkIds").get(0)).longValue());
        assertEquals("1", saved.getString("prorationtype"));
        assertEquals(700, saved.getJSONArray("salaryitem").getJSONObject(0).getJSONObject("fbasedataid").getIntValue("id"));
    }

    @Test
    void prorationEventSaveChecksStoredStateAndRuleOrganization() {
        // Stored event 1 is abandoned (eventstatus "2") and event 2 is active. Both are on file
        // 10.
        String stored = "{'id':%d,'eventstatus':'%s','source':'1','salaryfile':{'id':10}}";
        // File 11 is in organization 2, and the replace below moves the rule's use organization to
        // 2, so file 10 no longer matches the rule.
        String file2 = FILE.replace("'id':10,'number':'F10','org':{'id':1}", "'id':11,'number':'F11','org':{'id':2}");
        JSONObject out = run("{'hsas_salaryfile':[" + FILE + "," + file2 + "],'hsas_prorationgenrule':[" + RULE.replace("'id':1}", "'id':2}")
                + "],'hsas_prorationevent':[" + String.format(stored, 1, "2") + "," + String.format(stored, 2, "1") + "]}",
                "{'entity':'hsas_prorationevent','key':'save','rows':[{'id':1,'salaryfile':" + FILE + ",'prorationgenrule':{'id':50},"
                + "'changereason':{'id':20},'prorationdate':'2024-03-01'},{'id':2,'salaryfile':" + FILE + ",'prorationgenrule':{'id':50},"
                + "'changereason':{'id':20},'prorationdate':'2024-03-01'},{'id':3,'salaryfile':" + file2 + ",'prorationgenrule':{'id':50},"
                + "'changereason':{'id':20},'prorationdate':'2024-03-01'}]}");
        // Rows 1 and 2 both use file 10, yet only two messages come back. Row 1 is reported only
        // as abandoned, row 2 for the organization mismatch, and row 3, on file 11, passes.
        assertEquals(2, messages(out).size());
        assertEquals("已废弃的数据不允许修改。", messages(out).getJSONObject(0).getString("message"));
        assertEquals("薪资档案的算发薪管理组织与分段事件生成规则的使用组织不一致，请重新检查后再导入数据。", messages(out).getJSONObject(1).getString("message"));
    }

    @Test
    void prorationGenRuleSaveNeedsRuleSettings() {
        // Rule 51 has no entries and is rejected, while RULE is stored.
        JSONObject out = run("{}", "{'entity':'hsas_prorationgenrule','key':'save','rows':[" + RULE + ",{'id':51}]}");
        assertEquals("请先维护“规则设置”。", messages(out).getJSONObject(0).getString("message"));
        assertNotNull(stored(out, "hsas_prorationgenrule", 50));
    }

    @Test
    void prorationRuleSaveKeepsStoredCodesAndNeedsNumeratorAndDenominator() {
        // Stored rule 5 holds number R5 and areatype "1". Row 12 points at it by boid and brings X
        // and "2", yet it is stored with R5 and "1". Row 13 lacks a numerator and a denominator.
        JSONObject out = run("{'hsas_prorationrule':[{'id':5,'number':'R5','areatype':'1','country':{'id':86}}]}", "{'entity':'hsas_prorationrule',"
                + "'key':'save','rows':[{'id':12,'boid':5,'number':'X','areatype':'2','numerator':'1','denominator':'2'},"
                + "{'id':13,'number':'R13'}]}");
        assertEquals("请填写折算规则的分子和分母。", messages(out).getJSONObject(0).getString("message"));
        assertEquals("R5", stored(out, "hsas_prorationrule", 12).getString("number"));
        assertEquals("1", stored(out, "hsas_prorationrule", 12).getString("areatype"));
    }

    @Test
    void secretKeySaveDerivesAndStoresTheKeyAndClearRemovesIt() {
        JSONObject out = run("{}", "{'entity':'hsas_secretkey','key':'donothing_saveconfirm_yes','rows':[{'textfield_secret':'abc'}]}");
        String key = all(out, "hsas_secretkey").getJSONObject(0).getString("secretkey");
        // The derived key decodes from Base64 to 32 bytes.
        assertEquals(32, java.util.Base64.getDecoder().decode(key).length);
        out = run("{'hsas_secretkey':[{'id':1,'secretkey':'old'}]}", "{'entity':'hsas_secretkey','key':'donothing_saveconfirm_yes',"
                + "'rows':[{'textfield_secret':'abc'}]}");
        // The same text "abc" yields the same key, which replaces "old" on the stored record 1.
        assertEquals(key, stored(out, "hsas_secretkey", 1).getString("secretkey"));
        // Clear removes the stored record, leaving no key rows at all.
        out = run("{'hsas_secretkey':[{'id':1,'secretkey':'old'}]}", "{'entity':'hsas_secretkey','key':'donothing_clear','rows':[{}]}");
        assertTrue(out.getJSONObject("store").getJSONArray("hsas_secretkey").isEmpty());
    }

    @Test
    void salaryReportSchemeSaveSendsTheChangeNotice() {
        // Saving scheme 3 writes an hsas_msgrecord whose bizid is the scheme id.
        JSONObject out = run("{}", "{'entity':'hsas_salaryrptdisplayscheme','key':'save','rows':[{'id':3,'name':'S'}]}");
        assertEquals(3, all(out, "hsas_msgrecord").getJSONObject(0).getIntValue("bizid"));
    }

    @Test
    void salaryDifferenceReportSchemeSaveNeedsAdvanceInfo() {
        // Scheme 1's advanceinfo "{}" is non-empty text and passes, while scheme 2 has none.
        JSONObject out = run("{}", "{'entity':'hsas_salarydiffrptdisplayscheme','key':'save','rows':[{'id':1,'advanceinfo':'{}'},{'id':2}]}");
        assertEquals("请先完成高级设置。", messages(out).getJSONObject(0).getString("message"));
        assertNotNull(stored(out, "hsas_salarydiffrptdisplayscheme", 1));
    }

    @Test
    void reportShowSetSaveGoesThroughItsEmptyOp() {
        // Only checks that the record is stored.
        JSONObject out = run("{}", "{'entity':'hsas_salaryrptshowset','key':'save','rows':[{'id':4,'name':'All'}]}");
        assertNotNull(stored(out, "hsas_salaryrptshowset", 4));
    }

    @Test
    void costAllotCreateSaveGoesThroughItsEmptyOp() {
        // Only checks that the record is stored.
        JSONObject out = run("{}", "{'entity':'hsas_costallot','key':'save','rows':[{'id':6,'caltask':{'id':60}}]}");
        assertNotNull(stored(out, "hsas_costallot", 6));
    }

    @Test
    void costAllotDeleteRemovesTheDetailsOfAllocatedTasksOnly() {
        // Tasks 1 to 4 use scene 30, whose after-calc type 40 has costallot set, and task 4 is
        // also tasktype "2". Task 5 uses scene 31, whose type S41 has costallot false.
        String tasks = "'hsas_calpayrolltask':[{'id':1,'payrollscene':30},{'id':2,'payrollscene':30},{'id':3,'payrollscene':30},"
                + "{'id':4,'payrollscene':30,'tasktype':'2'},{'id':5,'payrollscene':31}]";
        String scenes = "'hsas_payrollscene':[{'id':30,'aftercaltype':40},{'id':31,'aftercaltype':41}],'hsas_aftercaltype':["
                + "{'id':40,'number':'S40','costallot':true},{'id':41,'number':'S41','costallot':false}]";
        // Task 2 has neither a calperson nor a detail. Task 1's detail 21 has no allot bill, while
        // task 3's detail 22 has bill 90.
        String persons = "'hsas_calperson':[{'id':11,'caltask':{'id':1},'allotstatus':'B'},{'id':12,'caltask':{'id':3},'allotstatus':'B'},"
                + "{'id':13,'caltask':{'id':4}},{'id':14,'caltask':{'id':5}}]";
        String details = "'pcs_allotdetail':[{'id':21,'caltask':{'id':1}},{'id':22,'caltask':{'id':3},'allotbill':{'id':90}}]";
        JSONObject out = run("{" + tasks + "," + scenes + "," + persons + "," + details + "}",
                "{'entity':'hsas_calpayrolltask','key':'donothing_delcostallot','ids':[1,2,3,4,5]}");
        JSONArray messages = messages(out);
        // There is one message each for tasks 4, 5, 2 and 3, in that order. Only task 1 goes
        // through: its detail 21 is deleted and calperson 11 returns to allotstatus "A".
        assertEquals(4, messages.size());
        assertEquals("该核算任务为回溯任务，不可进行删除成本分配操作。", messages.getJSONObject(0).getString("message"));
        assertEquals("该核算任务的核算后处理方案S41中未启用成本分摊业务。", messages.getJSONObject(1).getString("message"));
        assertEquals("核算任务未生成分摊明细，无法删除分摊明细。", messages.getJSONObject(2).getString("message"));
        assertEquals("分摊明细已生成分配单，不能删除。", messages.getJSONObject(3).getString("message"));
        assertNull(stored(out, "pcs_allotdetail", 21));
        assertNotNull(stored(out, "pcs_allotdetail", 22));
        assertEquals("A", stored(out, "hsas_calperson", 11).getString("allotstatus"));
    }
}
