/*
 * Exercises the agency pay flow through host.Run: creating agency pay bills from pay details, then
 * saving, deleting, submitting and withdrawing those bills. Each test seeds pay details,
 * calculation persons and bills, runs one operation, and checks the texts, the ids that succeed,
 * and the links between a detail and its bill. On the detail side those links are agencypaybill
 * and agencypaystate; on the bill side they are the entry rows; the calculation person's paystatus
 * is checked as well. CAS supplies two cashier systems and three pay subjects. The helpers derive
 * linked ids from the detail id, so detail 11 gets person 511, salary file 811 numbered SF11, and
 * card 911.
 */
package kd.swc.hsas.opplugin.web.agencypay;

import static host.Run.all;
import static host.Run.result;
import static host.Run.run;
import static host.Run.stored;
import static host.Run.success;
import static host.Run.texts;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import host.Main;

/** Each agency pay op as the host runs it: a JSON input through the start's OperationServiceImpl. */
class AgencyPayOpsTest {
    /**
     * Pay subject 70 is tied to cashier system 1, 71 to none, and 72 to system 2. Bills built by
     * bill() use system 1, and subjects 71 and 72 drive the two pay subject refusals in the
     * create-bill checks.
     */
    private static final String CAS = "'hsbs_cashintergrationsys':[{'id':1,'classpatch':'kd.swc.hsas.business.agencypay.CasAgencyPayGenerator'},"
            + "{'id':2,'classpatch':'kd.swc.hsas.business.agencypay.CasAgencyPayGenerator'}],"
            + "'hsbs_paysubject':[{'id':70,'cashintergrationsys':{'$entity':'hsbs_cashintergrationsys','id':1}},"
            + "{'id':71},{'id':72,'cashintergrationsys':{'$entity':'hsbs_cashintergrationsys','id':2}}]";

    /** A pay detail of org 100 and calculation person 5<id>, unpaid and on no bill, with extra fields. */
    private static String detail(long id, String extra) {
        // Each linked id is the detail id with a fixed digit in front, as text. extra is appended
        // after the defaults, and the tests put fields there, such as abandonedstatus, paystate or
        // caltask, to vary one detail.
        return "{'id':" + id + ",'org':{'id':100},'salaryfilehis':{'id':8" + id + ",'number':'SF" + id + "'},"
                + "'paysubjecthis':{'$entity':'hsbs_paysubject','id':70},'agentpayorg':{'id':100},'paystate':'1','agencypaystate':'0',"
                + "'bankofferstatus':'0','abandonedstatus':false,'calpersonid':5" + id + ",'ismustbankcard':true,'perbankcard':{'id':9" + id + "},"
                + "'caltask':{'id':600,'payrollgroup':{'id':301}},'payrollgroup':{'id':301}" + extra + "}";
    }

    private static String persons(long... ids) {
        StringBuilder s = new StringBuilder("'hsas_calperson':[");
        for (long id : ids) {
            // The builder starts as 'hsas_calperson':[, which is 18 characters long, so a comma
            // goes before every entry except the first. Each person is 5 followed by the id, at
            // paystatus 1.
            s.append(s.length() > 18 ? "," : "").append("{'id':5").append(id).append(",'paystatus':'1'}");
        }
        return s.append(']').toString();
    }

    /** A bill of org 100 paid through cashier 1 whose entries hold the details given. */
    private static String bill(long id, String status, String extra, long... details) {
        StringBuilder entries = new StringBuilder();
        // Each entry links detail d with card 9d and entry paystate 0; a comma goes before every
        // entry except the first.
        for (long d : details) {
            entries.append(entries.length() == 0 ? "" : ",").append("{'paydetail':{'$entity':'hsas_paydetail','id':").append(d)
                    .append("},'perbankcardv':{'id':9").append(d).append("},'paystate':'0'}");
        }
        // status fills both agencypaystatus and billstatus, and the payroll group list always
        // holds 301, which the delete test replaces to move a bill out of the permitted groups.
        return "{'id':" + id + ",'billno':'AP" + id + "','org':{'id':100},'cashintergrationsys':{'id':1},'agencypaystatus':'" + status
                + "','billstatus':'" + status + "','payrollgrpmul':[{'fbasedataid_id':301}],'entryentity':[" + entries + "]" + extra + "}";
    }

    @Test
    void createBillPutsDetailsOnOneBillPerOrgAndRefusesAbandonedOnes() {
        // Details 11 and 12 differ only in calculation task and payroll group, and 13 has given up
        // its pay. So 13 is refused, while the other two share one bill for org 100.
        JSONObject out = run(CAS + "," + persons(11, 12, 13) + ",'bos_org':[{'id':100,'name':'HQ'}],'hsas_paydetail':[" + detail(11, "") + ","
                + detail(12, ",'caltask':{'id':601,'payrollgroup':{'id':302}}") + "," + detail(13, ",'abandonedstatus':true") + "]",
                "{'entity':'hsas_paydetail','key':'createbill','ids':[11,12,13],'option':{'pageid':'cb1'}}");
        assertEquals(List.of("档案编号SF13：已放弃领取，无法生成代发单。"), texts(out));
        JSONObject bill = all(out, "hsas_agencypaybill").getJSONObject(0);
        // The bill name begins with the org's name from bos_org.
        assertTrue(bill.getString("billname").startsWith("HQ代发单"));
        assertEquals(2, bill.getJSONArray("entryentity").size());
        // Entries follow the order of the ids, so the second row is detail 12.
        assertEquals(12, bill.getJSONArray("entryentity").getJSONObject(1).getJSONObject("paydetail").getIntValue("id"));
        assertEquals(2, bill.getIntValue("totalcount"));
        assertEquals("A", bill.getString("agencypaystatus"));
        assertEquals(1, bill.getJSONObject("cashintergrationsys").getIntValue("id"));
        // The bill collects the payroll group of each detail's calculation task, here 301 and 302.
        assertEquals(List.of(301, 302), bill.getJSONArray("payrollgrpmul").stream().map(g -> ((JSONObject) g).getJSONObject("fbasedataid").getIntValue("id")).toList());
        JSONObject detail = stored(out, "hsas_paydetail", 12);
        assertEquals(bill.getLongValue("id"), detail.getLongValue("agencypaybill"));
        assertEquals("1", detail.getString("agencypaystate"));
        // Neither the linked nor the refused detail is left holding a lockuuid.
        assertNull(detail.getString("lockuuid"));
        assertEquals("0", stored(out, "hsas_paydetail", 13).getString("agencypaystate"));
        assertNull(stored(out, "hsas_paydetail", 13).getString("lockuuid"));
        // Person 512, of the linked detail, moves to paystatus 4; person 513, of the refused
        // detail, keeps 1.
        assertEquals("4", stored(out, "hsas_calperson", 512).getString("paystatus"));
        assertEquals("1", stored(out, "hsas_calperson", 513).getString("paystatus"));
    }

    @Test
    void createBillSplitsBillsByThePayingOrgAndByCurrencyWhenAsked() {
        // With issplitcur set, currency splits bills as well as the paying org. Details 11 and 14
        // share org 100 and currency 1, 12 has currency 2, and 13 pays through org 101, which
        // gives three bills.
        JSONObject out = run(CAS + ",'hsas_paydetail':[" + detail(11, ",'paycurrency':{'id':1}") + "," + detail(12, ",'paycurrency':{'id':2}")
                + "," + detail(13, ",'paycurrency':{'id':1},'agentpayorg':{'id':101}") + "," + detail(14, ",'paycurrency':{'id':1}") + "]",
                "{'entity':'hsas_paydetail','key':'createbill','ids':[11,12,13,14],'option':{'pageid':'cb5','issplitcur':'true'}}");
        JSONArray bills = all(out, "hsas_agencypaybill");
        assertEquals(3, bills.size());
        assertEquals(stored(out, "hsas_paydetail", 11).getLongValue("agencypaybill"), stored(out, "hsas_paydetail", 14).getLongValue("agencypaybill"));
        // The bill holding 11 and 14 counts both.
        assertEquals(2, stored(out, "hsas_agencypaybill", stored(out, "hsas_paydetail", 11).getLongValue("agencypaybill")).getIntValue("totalcount"));
    }

    @Test
    void createBillAgainFromThePageAppendsRowsToItsBillBySql() {
        // The first run makes a bill for detail 11 under page id cb2. Its store then gets detail
        // 12 and feeds a second run with the same page id.
        JSONObject first = run(CAS + ",'hsas_paydetail':[" + detail(11, "") + "]",
                "{'entity':'hsas_paydetail','key':'createbill','ids':[11],'option':{'pageid':'cb2'}}");
        // The stored tables of the first run become the data of the second, so the bill it made is
        // already present.
        JSONObject data = first.getJSONObject("store");
        data.getJSONArray("hsas_paydetail").add(JSON.parseObject(detail(12, ",'caltask':{'id':601,'payrollgroup':{'id':302}}")
                .replace('\'', '"')));
        JSONObject input = new JSONObject();
        input.put("data", data);
        input.put("operate", JSON.parseObject("{'entity':'hsas_paydetail','key':'createbill','ids':[12],'option':{'pageid':'cb2'}}"
                .replace('\'', '"')));
        JSONObject out = Main.run(input);
        JSONArray bills = all(out, "hsas_agencypaybill");
        // No new bill is made: detail 12 is appended to the page's bill as row seq 2, and its
        // group 302 joins the bill's list.
        assertEquals(1, bills.size());
        JSONObject row = bills.getJSONObject(0).getJSONArray("entryentity").getJSONObject(1);
        assertEquals(2, row.getIntValue("seq"));
        assertEquals(12, row.getJSONObject("paydetail").getIntValue("id"));
        assertEquals(2, bills.getJSONObject(0).getIntValue("totalcount"));
        assertEquals(302, bills.getJSONObject(0).getJSONArray("payrollgrpmul").getJSONObject(1).getJSONObject("fbasedataid").getIntValue("id"));
        assertEquals(bills.getJSONObject(0).getLongValue("id"), stored(out, "hsas_paydetail", 12).getLongValue("agencypaybill"));
    }

    @Test
    void createBillChecksEachDetailAgainstTheFirstRuleItBreaks() {
        // Each of details 11 to 17 breaks one rule. 11 is locked by another resend operation. 12
        // is on hold. 13 has paystate 4. 14's subject has no cashier system, and 15's uses system
        // 2. 16 must have a bank card but has none. 17's account change bill is at status B.
        JSONObject out = run(CAS + ",'hsas_paydetail':[" + detail(11, ",'lockuuid':'other','operate':'resend'") + ","
                + detail(12, ",'onholdstatus':'4'") + "," + detail(13, ",'paystate':'4'") + ","
                + detail(14, ",'paysubjecthis':{'$entity':'hsbs_paysubject','id':71}") + ","
                + detail(15, ",'paysubjecthis':{'$entity':'hsbs_paysubject','id':72}") + "," + detail(16, ",'perbankcard':null") + ","
                + detail(17, ",'acctmodifybill':{'id':1,'billstatus':'B'}") + "," + detail(18, ",'paystate':'5','agencypaystate':'1'") + "]",
                "{'entity':'hsas_paydetail','key':'createbill','ids':[11,12,13,14,15,16,17,18],'option':{'pageid':'cb3'}}");
        // One text per refused detail, in id order; detail 18 gets none.
        assertEquals(List.of("编号为SF11的档案：发放明细正在进行“resend”操作，请稍后再试。", "档案编号SF12：已停发或缓发，无法生成代发单。",
                "档案编号SF13：不是未支付、未生成代发单的数据，无法生成代发单。", "档案编号SF14：支付主体未对接出纳系统，无法生成代发单。",
                "档案编号SF15：支付主体对接的出纳系统与当前环境不一致，无法生成代发单。", "档案编号SF16：银行卡与是否必须有银行卡不一致，无法生成代发单。",
                "档案编号SF17：银行账号变更单未完成，无法生成代发单。"), texts(out));
        // A lock held by another operation is left as it was.
        assertEquals("other", stored(out, "hsas_paydetail", 11).getString("lockuuid"));
        // Detail 18 ends with both agencypaystate and paystate at 1.
        assertEquals("1", stored(out, "hsas_paydetail", 18).getString("agencypaystate"));
        assertEquals("1", stored(out, "hsas_paydetail", 18).getString("paystate"));
    }

    @Test
    void initFillsDefaultsAndEntryFieldsFromThePayDetail() {
        // Only detail 11 exists, and the saved bill gives just billno, org and two entries that
        // both point at it.
        JSONObject out = run("'hsas_paydetail':[" + detail(11, ",'paysubjecthis':{'id':70},'paytype':{'id':3}") + "]",
                "{'entity':'hsas_agencypaybill','key':'save','option':{'iswriteback':'false'},'rows':[{'billno':'AP1','org':{'id':100},"
                + "'entryentity':[{'paydetail':{'$entity':'hsas_paydetail','id':11}},{'paydetail':{'$entity':'hsas_paydetail','id':11},"
                + "'paystate':'2','agentpayorg':{'id':555}}]}]}");
        JSONObject bill = all(out, "hsas_agencypaybill").getJSONObject(0);
        // The header fields left out are filled: statuses A, paid count 0, total count 2 from the
        // two entries, and creator 1.
        assertEquals("A", bill.getString("agencypaystatus"));
        assertEquals("A", bill.getString("billstatus"));
        assertEquals(0, bill.getIntValue("paidcount"));
        assertEquals(2, bill.getIntValue("totalcount"));
        assertEquals(1, bill.getIntValue("creator"));
        // An entry given only its detail gets paystate 0 and takes pay subject 70, card 911 and
        // pay type 3 from the detail.
        JSONObject row = bill.getJSONArray("entryentity").getJSONObject(0);
        assertEquals("0", row.getString("paystate"));
        assertEquals(70, row.getJSONObject("paysubjectv").getIntValue("id"));
        assertEquals(911, row.getJSONObject("perbankcardv").getIntValue("id"));
        assertEquals(3, row.getJSONObject("paytype").getIntValue("id"));
        // Values the second entry brings itself, org 555 and paystate 2, are kept.
        assertEquals(555, bill.getJSONArray("entryentity").getJSONObject(1).getJSONObject("agentpayorg").getIntValue("id"));
        assertEquals("2", bill.getJSONArray("entryentity").getJSONObject(1).getString("paystate"));
    }

    @Test
    void saveLinksTheBillsDetailsUnlinksDroppedOnesAndRefusesRowsThatNoLongerFit() {
        // Stored bill 5 holds detail 11. The save moves bill 5 to detail 12 and adds bill 6 with
        // 12 and 13. It also adds a bill with no id and no entries, which bill(0, ...) yields once
        // its id is stripped.
        JSONObject out = run(CAS + "," + persons(11, 12, 13) + ",'hsas_paydetail':[" + detail(11, ",'agencypaystate':'1','agencypaybill':5")
                + "," + detail(12, "") + "," + detail(13, ",'paystate':'4'") + "],'hsas_agencypaybill':[" + bill(5, "A", "", 11) + "]",
                "{'entity':'hsas_agencypaybill','key':'save','rows':[" + bill(5, "A", "", 12) + "," + bill(6, "A", "", 12, 13)
                + "," + bill(0, "A", "").replace("'id':0,", "") + "]}");
        // Bill 6's row 2, detail 13 with paystate 4, no longer fits, and the id-less bill has no
        // entries. Both bills are refused, so only bill 5 remains.
        assertEquals(List.of("代发分录第2行：数据发生变化，不符合添加条件，请确认调整。", "代发分录不能为空。"), texts(out));
        assertEquals(1, all(out, "hsas_agencypaybill").size());
        assertEquals(12, stored(out, "hsas_agencypaybill", 5).getJSONArray("entryentity").getJSONObject(0).getJSONObject("paydetail").getIntValue("id"));
        // Detail 12 now points at bill 5, and 11, dropped from it, is unlinked. Person 512 goes to
        // paystatus 4 and 511 is back at 1.
        assertEquals(5, stored(out, "hsas_paydetail", 12).getIntValue("agencypaybill"));
        assertEquals("1", stored(out, "hsas_paydetail", 12).getString("agencypaystate"));
        assertEquals(0, stored(out, "hsas_paydetail", 11).getIntValue("agencypaybill"));
        assertEquals("0", stored(out, "hsas_paydetail", 11).getString("agencypaystate"));
        assertEquals("1", stored(out, "hsas_calperson", 511).getString("paystatus"));
        assertEquals("4", stored(out, "hsas_calperson", 512).getString("paystatus"));
    }

    @Test
    void deleteRelinksDetailsToAnotherBillOrFreesThemWithinThePermittedPayrollGroups() {
        // host.payrollgrps limits the permitted payroll groups to 301; the finally block clears it
        // so later tests run without the limit.
        System.setProperty("host.payrollgrps", "301");
        try {
            // Bill 5 holds 11 and 12, bill 6 also holds 11 with entry paystate 2, and bill 7's
            // payroll group is 399, outside the permitted set.
            JSONObject out = run(persons(11, 12) + ",'hsas_paydetail':[" + detail(11, ",'agencypaystate':'1','agencypaybill':5") + ","
                    + detail(12, ",'agencypaystate':'1','agencypaybill':5") + "],'hsas_agencypaybill':[" + bill(5, "A", "", 11, 12) + ","
                    + bill(6, "A", ",'createtime':'2024-01-02'", 11).replace("'paystate':'0'", "'paystate':'2'") + ","
                    + bill(7, "A", "").replace("301", "399") + "]", "{'entity':'hsas_agencypaybill','key':'delete','ids':[5,7]}");
            // Bill 7 is refused for partial permission, while bill 5 is deleted.
            assertEquals(List.of("您仅有代发单的部分数据权限，无法操作。"), texts(out));
            assertNull(stored(out, "hsas_agencypaybill", 5));
            assertTrue(stored(out, "hsas_agencypaybill", 7) != null);
            JSONObject relinked = stored(out, "hsas_paydetail", 11);
            // Detail 11 is relinked to bill 6, the other bill holding it, and gets paystate 3, as
            // person 511 gets paystatus 3. Detail 12 is on no other bill and is freed, and person
            // 512 is back at 1.
            assertEquals(6, relinked.getJSONObject("agencypaybill").getIntValue("id"));
            assertEquals("1", relinked.getString("agencypaystate"));
            assertEquals("3", relinked.getString("paystate"));
            assertEquals(0, stored(out, "hsas_paydetail", 12).getIntValue("agencypaybill"));
            assertEquals("0", stored(out, "hsas_paydetail", 12).getString("agencypaystate"));
            assertEquals("3", stored(out, "hsas_calperson", 511).getString("paystatus"));
            assertEquals("1", stored(out, "hsas_calperson", 512).getString("paystatus"));
        } finally {
            System.clearProperty("host.payrollgrps");
        }
    }

    @Test
    void submitPushesBillsToTheCashierAndMarksTheirDetailsPaying() {
        // Bill 5 is new, bill 6 is already at B, and bill 7's entry loses its bank card through
        // replace.
        JSONObject out = run(CAS + "," + persons(11, 12, 13) + ",'hsas_paydetail':[" + detail(11, ",'agencypaystate':'1'") + ","
                + detail(12, ",'agencypaystate':'1'") + "," + detail(13, ",'agencypaystate':'1'") + "],'hsas_agencypaybill':["
                + bill(5, "A", "", 11) + "," + bill(6, "B", "", 12) + "," + bill(7, "A", "", 13).replace("'perbankcardv':{'id':913},", "") + "]",
                "{'entity':'hsas_agencypaybill','key':'submit','ids':[5,6,7]}");
        // Bills 6 and 7 are refused, so bill 5 is the only one pushed.
        assertEquals(List.of("代发单已提交财务，无法重复提交。", "代发单AP7第1行没有银行卡，无法提交出纳。"), texts(out));
        assertEquals(List.of(5), result(out).getJSONArray("successPkIds").toJavaList(Integer.class));
        assertEquals("B", stored(out, "hsas_agencypaybill", 5).getString("agencypaystatus"));
        assertEquals("A", stored(out, "hsas_agencypaybill", 7).getString("agencypaystatus"));
        // One cashier request row is written for bill 5, and its entry names detail 11.
        JSONArray requests = all(out, "cas_agentpaybill");
        assertEquals(1, requests.size());
        assertEquals(5, requests.getJSONObject(0).getIntValue("sourcebillid"));
        assertEquals(11, requests.getJSONObject(0).getJSONArray("entryentity").getJSONObject(0).getIntValue("paydetail"));
        // The pushed detail goes to paystate 2 and its person to paystatus 2, while detail 13 of
        // the refused bill stays at 1.
        assertEquals("2", stored(out, "hsas_paydetail", 11).getString("paystate"));
        assertEquals("1", stored(out, "hsas_paydetail", 13).getString("paystate"));
        assertEquals("2", stored(out, "hsas_calperson", 511).getString("paystatus"));
    }

    @Test
    void unsubmitWithdrawsBillsTheCashierHasNotTakenUp() {
        // Request 40 for bill 5 is at status A, and request 41 for bill 7 is at C.
        String requests = ",'cas_agentpaybill':[{'id':40,'sourcebillid':5,'billstatus':'A'},{'id':41,'sourcebillid':7,'billstatus':'C'}]";
        // Bill 6 is at A and has no entries. Bill 8 uses cashier system 2 after replace. Bills 5
        // and 7 are at B.
        JSONObject out = run(persons(11, 12) + ",'hsas_paydetail':[" + detail(11, ",'agencypaystate':'1','paystate':'2'") + ","
                + detail(12, ",'agencypaystate':'1','paystate':'2'") + "],'hsas_agencypaybill':[" + bill(5, "B", "", 11) + ","
                + bill(6, "A", "") + "," + bill(7, "B", "", 12) + "," + bill(8, "B", "").replace("{'id':1}", "{'id':2}") + "]" + requests,
                "{'entity':'hsas_agencypaybill','key':'unsubmit','ids':[5,6,7,8]}");
        List<String> messages = texts(out);
        // Three refusals, so bill 5 is the only one withdrawn; the second text is checked by its
        // ending alone.
        assertEquals(3, messages.size());
        assertEquals("代发单还未提交财务，无法操作撤销。", messages.get(0));
        assertTrue(messages.get(1).endsWith("时，不可操作“撤销”。若需撤销，请联系财务进行“退单”。"));
        assertEquals("代发单已进入出纳付款流程，无法撤销。", messages.get(2));
        // Bill 5 goes back to A and its request 40 is removed, while bill 7 and request 41 are
        // left.
        assertEquals("A", stored(out, "hsas_agencypaybill", 5).getString("agencypaystatus"));
        assertEquals("B", stored(out, "hsas_agencypaybill", 7).getString("agencypaystatus"));
        assertNull(stored(out, "cas_agentpaybill", 40));
        assertTrue(stored(out, "cas_agentpaybill", 41) != null);
        // Detail 11 returns to paystate 1 and person 511 to paystatus 4, while detail 12 stays at
        // 2.
        assertEquals("1", stored(out, "hsas_paydetail", 11).getString("paystate"));
        assertEquals("2", stored(out, "hsas_paydetail", 12).getString("paystate"));
        assertEquals("4", stored(out, "hsas_calperson", 511).getString("paystatus"));
    }

    @Test
    void modifyPaySubjectChangesNothingOfItsOwn() {
        // Both details succeed, and detail 11 is stored exactly as seeded.
        JSONObject out = run("'hsas_paydetail':[" + detail(11, "") + "," + detail(12, "") + "]",
                "{'entity':'hsas_paydetail','key':'modifypaysubjectv','ids':[11,12]}");
        assertTrue(success(out));
        assertEquals(List.of(11, 12), result(out).getJSONArray("successPkIds").toJavaList(Integer.class));
        // Both sides are parsed into JSONObject after the quotes are swapped, so the check
        // compares field values rather than text.
        assertEquals(JSON.parseObject(detail(11, "").replace('\'', '"')), JSON.parseObject(stored(out, "hsas_paydetail", 11).toJSONString()));
    }
}
