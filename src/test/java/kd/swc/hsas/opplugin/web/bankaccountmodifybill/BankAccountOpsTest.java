/*
 * Tests for the bank account change bills, their notice templates and the personal bank card edit
 * bills. Each test runs one operation against a store made from the constants below. It then reads
 * the link from each pay detail to its bill with billOf, or checks bill statuses, cards, pay
 * settings and workflow instances. Two tests run twice on the same store text to compare two ops
 * or two edit types.
 */
package kd.swc.hsas.opplugin.web.bankaccountmodifybill;

import static host.Run.all;
import static host.Run.messages;
import static host.Run.result;
import static host.Run.run;
import static host.Run.stored;
import static host.Run.success;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

/** The bank account change bills, their notice templates and the personal bank card edit bills as the host runs them. */
class BankAccountOpsTest {
    /**
     * Three pay details on card 70. Detail 1 is unlinked (acctmodifybill 0), detail 2 is in pay
     * state 3, and detail 3 is already linked to bill 10.
     */
    private static final String PAY_DETAILS = "'hsas_paydetail':[{'id':1,'paystate':'1','onholdstatus':'1','abandonedstatus':'0',"
            + "'perbankcard':{'id':70},'acctmodifybill':0},{'id':2,'paystate':'3','abandonedstatus':'0','perbankcard':{'id':70}},"
            + "{'id':3,'paystate':'1','abandonedstatus':'0','perbankcard':{'id':70},'acctmodifybill':{'id':10}}]";
    /**
     * Salary file 20 and current card 70 (number 6222) both belong to employee 5.
     */
    private static final String CARDS = "'hsas_salaryfile':[{'id':20,'employee':{'id':5}}],"
            + "'hsbs_perbankcard':[{'id':70,'boid':70,'iscurrentversion':'1','employee':{'id':5},'bankcardnum':'6222'}]";

    /**
     * One change bill entry that points at a pay detail and carries reason 1.
     */
    private static String entry(long payDetail) {
        return "{'paydetail':{'$entity':'hsas_paydetail','id':" + payDetail + "},'acctmodifyreason':{'id':1}}";
    }

    private static long billOf(JSONObject out, long payDetail) {
        Object bill = stored(out, "hsas_paydetail", payDetail).get("acctmodifybill");
        // The link is stored either as an object with an id or as a bare number, so both forms are
        // read. A missing link would fail the cast.
        return bill instanceof JSONObject ? ((JSONObject) bill).getLongValue("id") : ((Number) bill).longValue();
    }

    @Test
    void saveLinksTheBillsPayDetailsAndReleasesRemovedOnes() {
        // The replace puts detail 2 into pay state 1 so that bill 13 may claim it. Bill 10 held
        // detail 3 before, and its saved row now lists detail 1 instead.
        JSONObject out = run(PAY_DETAILS.replace("'paystate':'3'", "'paystate':'1'") + ",'hsas_acctmodifybill':[{'id':10,'billno':'B10','entryentity':["
                + entry(3) + "]}]", "{'entity':'hsas_acctmodifybill','key':'save','rows':[{'id':10,'billno':'B10','billstatus':'A','entryentity':["
                + "{'paydetail':{'id':1,'acctmodifybill':{'id':0}},'acctmodifyreason':{'id':1}}]},{'id':13,'billno':'B13','entryentity':[" + entry(2) + "]}]}");
        assertTrue(success(out), out.toJSONString());
        // Detail 1 goes to bill 10, detail 3 is released to 0, and detail 2 goes to the new bill
        // 13.
        assertEquals(10, billOf(out, 1));
        assertEquals(0, billOf(out, 3));
        assertEquals(13, billOf(out, 2));
    }

    @Test
    void saveRejectsEmptyBillsMissingReasonsAndPayDetailsInPayment() {
        // Bill 11 has no entries, and bill 12's entry has no reason and points at detail 2, which
        // is in pay state 3; each problem gives its own message, in order.
        JSONObject out = run(PAY_DETAILS, "{'entity':'hsas_acctmodifybill','key':'save','rows':[{'id':11,'billno':'B11'},"
                + "{'id':12,'billno':'B12','entryentity':[{'paydetail':{'id':2}}]}]}");
        JSONArray messages = messages(out);
        assertEquals("请至少添加一条银行卡信息变更数据。", messages.getJSONObject(0).getString("message"));
        assertEquals("第1行：请先填写变更原因。", messages.getJSONObject(1).getString("message"));
        assertTrue(messages.getJSONObject(2).getString("message").startsWith("第1行：选中数据已在付款流程中"));
        // No change bill is stored when the save fails.
        assertNull(out.getJSONObject("store").get("hsas_acctmodifybill"));
    }

    /**
     * Bill 10 holds detail 1, and bill 12 holds detail 3, which is already linked to bill 10.
     */
    private static final String BILLS = ",'hsas_acctmodifybill':[{'id':10,'entryentity':[" + entry(1) + "]},{'id':12,'entryentity':["
            + entry(3) + "]}]";

    @Test
    void submitLinksOnlyUnlinkedPayDetails() {
        JSONObject out = run(PAY_DETAILS + BILLS, "{'entity':'hsas_acctmodifybill','key':'submit','ids':[10,12]}");
        assertEquals(10, billOf(out, 1));
        // Detail 3 stays with bill 10, so submitting bill 12 does not take it over.
        assertEquals(10, billOf(out, 3));
    }

    @Test
    void deleteReleasesTheBillsPayDetails() {
        JSONObject out = run(PAY_DETAILS.replace("'acctmodifybill':0", "'acctmodifybill':{'id':10}") + BILLS,
                "{'entity':'hsas_acctmodifybill','key':'delete','ids':[10]}");
        assertEquals(0, billOf(out, 1));
        assertNull(stored(out, "hsas_acctmodifybill", 10));
    }

    @Test
    void statusUpdateSetsTheBillStatusAndSyncsPaySettingsOnApproval() {
        // The bill starts in status D, and its entry points at a new card 71 for employee 5's
        // salary file 20.
        String bills = ",'hsas_acctmodifybill':[{'id':10,'billstatus':'D','entryentity':[{'modifyperbankcard':{'id':71},"
                + "'salaryfilehis':{'id':20,'employee':{'id':5}}}]}]";
        JSONObject out = run(CARDS + bills, "{'entity':'hsas_acctmodifybill','key':'approvalpass','ids':[10]}");
        // Approval sets status C and stores one pay setting whose entry references card 70.
        assertEquals("C", stored(out, "hsas_acctmodifybill", 10).getString("billstatus"));
        JSONObject paySetting = all(out, "hsas_paysetting").getJSONObject(0);
        assertEquals(70, paySetting.getJSONArray("entryentity").getJSONObject(0).getJSONObject("perbankcard").getIntValue("id"));
        // Run again on the same store text, rejection sets status G, clears the entry's new card
        // to 0 and writes no pay setting.
        out = run(CARDS + bills, "{'entity':'hsas_acctmodifybill','key':'rejecteddelete','ids':[10]}");
        JSONObject bill = stored(out, "hsas_acctmodifybill", 10);
        assertEquals("G", bill.getString("billstatus"));
        assertEquals(0, bill.getJSONArray("entryentity").getJSONObject(0).getIntValue("modifyperbankcard"));
        assertNull(out.getJSONObject("store").get("hsas_paysetting"));
    }

    @Test
    void payDetailUpdateMovesApprovedBillsPayDetailsToTheNewCard() {
        // Bill 10 is approved (C) and bill 11 is not (A), so only bill 10 updates its pay details.
        JSONObject out = run(PAY_DETAILS + ",'hsas_acctmodifybill':[{'id':10,'billno':'B10','billstatus':'C','entryentity':[{'paydetail':"
                + "{'id':1},'modifyperbankcard':{'id':71}}]},{'id':11,'billno':'B11','billstatus':'A'}]",
                "{'entity':'hsas_acctmodifybill','key':'paydetailupdate','ids':[10,11]}");
        assertEquals("B11：单据未审核通过，无法更新付款明细。", messages(out).getJSONObject(0).getString("message"));
        // Detail 1 moves from card 70 to 71, and bill 10's update status becomes 1.
        assertEquals(71, stored(out, "hsas_paydetail", 1).getJSONObject("perbankcard").getIntValue("id"));
        assertEquals("1", stored(out, "hsas_acctmodifybill", 10).getString("updatestatus"));
    }

    @Test
    void noticeSaveReplacesTheConfiguredTemplates() {
        // Saving notice 3 removes notices 1 and 2, so only the new one is left.
        JSONObject out = run("'hsas_bankaccountmodifynotice':[{'id':1,'name':'old'},{'id':2,'name':'older'}]",
                "{'entity':'hsas_bankaccountmodifynotice','key':'save','rows':[{'id':3,'name':'new'}]}");
        JSONArray notices = all(out, "hsas_bankaccountmodifynotice");
        assertEquals(1, notices.size());
        assertEquals("new", notices.getJSONObject(0).getString("name"));
    }

    @Test
    void editBillSubmitChecksAndSetsInApproval() {
        // Bill E1 (edit type 0) passes, while E2 (edit type 1) names no card to change and is
        // refused.
        JSONObject out = run("'hsas_perbceditbill':[{'id':1,'billno':'E1','edittype':'0','employee':{'id':5},'entryentity':[{'modifybankaccount':'6233'}]},"
                + "{'id':2,'billno':'E2','edittype':'1','employee':{'id':5},'entryentity':[{'modifybankaccount':'6233'}]}]",
                "{'entity':'hsas_perbceditbill','key':'submit','ids':[1,2]}");
        assertEquals("E2：请选择要修改的银行卡。", messages(out).getJSONObject(0).getString("message"));
        assertEquals("D", stored(out, "hsas_perbceditbill", 1).getString("billstatus"));
        // The refused bill's status is left unset, and the passed bill becomes D.
        assertNull(stored(out, "hsas_perbceditbill", 2).getString("billstatus"));
    }

    @Test
    void editBillAuditPassAddsAndChangesCardsAndWritesFailures() {
        // An edit type 0 bill adds a new card 6233 for employee 5.
        String bills = "'hsas_perbceditbill':[{'id':1,'billno':'E1','edittype':'0','employee':{'id':5},'entryentity':[{'modifybankaccount':'6233',"
                + "'modifyreceivername':'Zhang','modifybank':{'id':3}}]}]";
        JSONObject out = run(CARDS + "," + bills, "{'entity':'hsas_perbceditbill','key':'wfauditpass','ids':[1]}");
        JSONObject bill = stored(out, "hsas_perbceditbill", 1);
        assertEquals("C", bill.getString("billstatus"));
        assertNull(bill.get("failmsg"));
        JSONArray cards = all(out, "hsbs_perbankcard");
        // The new card is appended after card 70, and one pay setting is written.
        assertEquals("6233", cards.getJSONObject(1).getString("bankcardnum"));
        assertEquals(1, all(out, "hsas_paysetting").size());
        // The second run uses edit type 1 with card 99, which the store lacks, so the bill records
        // the failure text.
        out = run(CARDS + "," + bills.replace("'edittype':'0'", "'edittype':'1'").replace("'entryentity':[{", "'entryentity':[{'perbankcard':"
                + "{'id':99,'boid':99,'number':'BC99'},"), "{'entity':'hsas_perbceditbill','key':'wfauditpass','ids':[1]}");
        assertEquals("更新银行卡失败: 银行卡不存在", stored(out, "hsas_perbceditbill", 1).getString("failmsg"));
    }

    @Test
    void editBillDiscardAbandonsTheRunningWorkflow() {
        // The running instance is matched through businesskey '1'; discard marks it abandoned and
        // reports bill 1 as a success.
        JSONObject out = run("'hsas_perbceditbill':[{'id':1,'billno':'E1'}],'wf_processinstance':[{'id':8,'businesskey':'1','state':'running'}]",
                "{'entity':'hsas_perbceditbill','key':'discard','ids':[1]}");
        assertEquals("abandoned", stored(out, "wf_processinstance", 8).getString("state"));
        assertEquals(1, result(out).getJSONArray("successPkIds").getIntValue(0));
    }
}
