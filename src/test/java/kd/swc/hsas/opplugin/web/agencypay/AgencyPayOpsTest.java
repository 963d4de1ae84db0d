package kd.swc.hsas.opplugin.web.agencypay;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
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
    private static final String CAS = "'hsbs_cashintergrationsys':[{'id':1,'classpatch':'kd.swc.hsas.business.agencypay.CasAgencyPayGenerator'},"
            + "{'id':2,'classpatch':'kd.swc.hsas.business.agencypay.CasAgencyPayGenerator'}],"
            + "'hsbs_paysubject':[{'id':70,'cashintergrationsys':{'$entity':'hsbs_cashintergrationsys','id':1}},"
            + "{'id':71},{'id':72,'cashintergrationsys':{'$entity':'hsbs_cashintergrationsys','id':2}}]";

    /** A pay detail of org 100 and calculation person 5<id>, unpaid and on no bill, with extra fields. */
    private static String detail(long id, String extra) {
        return "{'id':" + id + ",'org':{'id':100},'salaryfilehis':{'id':8" + id + ",'number':'SF" + id + "'},"
                + "'paysubjecthis':{'$entity':'hsbs_paysubject','id':70},'agentpayorg':{'id':100},'paystate':'1','agencypaystate':'0',"
                + "'bankofferstatus':'0','abandonedstatus':false,'calpersonid':5" + id + ",'ismustbankcard':true,'perbankcard':{'id':9" + id + "},"
                + "'caltask':{'id':600,'payrollgroup':{'id':301}},'payrollgroup':{'id':301}" + extra + "}";
    }

    private static String persons(long... ids) {
        StringBuilder s = new StringBuilder("'hsas_calperson':[");
        for (long id : ids) {
            s.append(s.length() > 18 ? "," : "").append("{'id':5").append(id).append(",'paystatus':'1'}");
        }
        return s.append(']').toString();
    }

    /** A bill of org 100 paid through cashier 1 whose entries hold the details given. */
    private static String bill(long id, String status, String extra, long... details) {
        StringBuilder entries = new StringBuilder();
        for (long d : details) {
            entries.append(entries.length() == 0 ? "" : ",").append("{'paydetail':{'$entity':'hsas_paydetail','id':").append(d)
                    .append("},'perbankcardv':{'id':9").append(d).append("},'paystate':'0'}");
        }
        return "{'id':" + id + ",'billno':'AP" + id + "','org':{'id':100},'cashintergrationsys':{'id':1},'agencypaystatus':'" + status
                + "','billstatus':'" + status + "','payrollgrpmul':[{'fbasedataid_id':301}],'entryentity':[" + entries + "]" + extra + "}";
    }

    static JSONObject run(String data, String operate) {
        return Main.run(JSON.parseObject(("{'data':{" + data + "},'operate':" + operate + "}").replace('\'', '"')));
    }

    static JSONObject stored(JSONObject out, String entity, long id) {
        JSONArray rows = out.getJSONObject("store").getJSONArray(entity);
        for (int i = 0; rows != null && i < rows.size(); i++) {
            if (rows.getJSONObject(i).getLongValue("id") == id) {
                return rows.getJSONObject(i);
            }
        }
        return null;
    }

    static List<String> messages(JSONObject out) {
        return out.getJSONObject("result").getJSONArray("messages").stream().map(m -> ((JSONObject) m).getString("message")).toList();
    }

    @Test
    void createBillPutsDetailsOnOneBillPerOrgAndRefusesAbandonedOnes() {
        JSONObject out = run(CAS + "," + persons(11, 12, 13) + ",'hsas_paydetail':[" + detail(11, "") + ","
                + detail(12, ",'caltask':{'id':601,'payrollgroup':{'id':302}}") + "," + detail(13, ",'abandonedstatus':true") + "]",
                "{'entity':'hsas_paydetail','key':'createbill','ids':[11,12,13],'option':{'pageid':'cb1'}}");
        assertEquals(List.of("档案编号SF13：已放弃领取，无法生成代发单。"), messages(out));
        JSONObject bill = out.getJSONObject("store").getJSONArray("hsas_agencypaybill").getJSONObject(0);
        assertEquals(2, bill.getJSONArray("entryentity").size());
        assertEquals(12, bill.getJSONArray("entryentity").getJSONObject(1).getJSONObject("paydetail").getIntValue("id"));
        assertEquals(2, bill.getIntValue("totalcount"));
        assertEquals("A", bill.getString("agencypaystatus"));
        assertEquals(1, bill.getIntValue("cashintergrationsys_id"));
        assertEquals(List.of(301, 302), bill.getJSONArray("payrollgrpmul").stream().map(g -> ((JSONObject) g).getIntValue("fbasedataid_id")).toList());
        JSONObject detail = stored(out, "hsas_paydetail", 12);
        assertEquals(bill.getLongValue("id"), detail.getLongValue("agencypaybill"));
        assertEquals("1", detail.getString("agencypaystate"));
        assertNull(detail.getString("lockuuid"));
        assertEquals("0", stored(out, "hsas_paydetail", 13).getString("agencypaystate"));
        assertNull(stored(out, "hsas_paydetail", 13).getString("lockuuid"));
        assertEquals("4", stored(out, "hsas_calperson", 512).getString("paystatus"));
        assertEquals("1", stored(out, "hsas_calperson", 513).getString("paystatus"));
    }

    @Test
    void createBillAgainFromThePageAppendsRowsToItsBillBySql() {
        JSONObject first = run(CAS + ",'hsas_paydetail':[" + detail(11, "") + "]",
                "{'entity':'hsas_paydetail','key':'createbill','ids':[11],'option':{'pageid':'cb2'}}");
        JSONObject data = first.getJSONObject("store");
        data.getJSONArray("hsas_paydetail").add(JSON.parseObject(detail(12, ",'caltask':{'id':601,'payrollgroup':{'id':302}}")
                .replace('\'', '"')));
        JSONObject input = new JSONObject();
        input.put("data", data);
        input.put("operate", JSON.parseObject("{'entity':'hsas_paydetail','key':'createbill','ids':[12],'option':{'pageid':'cb2'}}"
                .replace('\'', '"')));
        JSONObject out = Main.run(input);
        JSONArray bills = out.getJSONObject("store").getJSONArray("hsas_agencypaybill");
        assertEquals(1, bills.size());
        JSONObject row = bills.getJSONObject(0).getJSONArray("entryentity").getJSONObject(1);
        assertEquals(2, row.getIntValue("seq"));
        assertEquals(12, row.getJSONObject("paydetail").getIntValue("id"));
        assertEquals(2, bills.getJSONObject(0).getIntValue("totalcount"));
        assertEquals(302, bills.getJSONObject(0).getJSONArray("payrollgrpmul").getJSONObject(1).getIntValue("fbasedataid_id"));
        assertEquals(bills.getJSONObject(0).getLongValue("id"), stored(out, "hsas_paydetail", 12).getLongValue("agencypaybill"));
    }

    @Test
    void createBillChecksEachDetailAgainstTheFirstRuleItBreaks() {
        JSONObject out = run(CAS + ",'hsas_paydetail':[" + detail(11, ",'lockuuid':'other','operate':'resend'") + ","
                + detail(12, ",'onholdstatus':'4'") + "," + detail(13, ",'paystate':'4'") + ","
                + detail(14, ",'paysubjecthis':{'$entity':'hsbs_paysubject','id':71}") + ","
                + detail(15, ",'paysubjecthis':{'$entity':'hsbs_paysubject','id':72}") + "," + detail(16, ",'perbankcard':null") + ","
                + detail(17, ",'acctmodifybill':{'id':1,'billstatus':'B'}") + "," + detail(18, ",'paystate':'5','agencypaystate':'1'") + "]",
                "{'entity':'hsas_paydetail','key':'createbill','ids':[11,12,13,14,15,16,17,18],'option':{'pageid':'cb3'}}");
        assertEquals(List.of("编号为SF11的档案：发放明细正在进行“resend”操作，请稍后再试。", "档案编号SF12：已停发或缓发，无法生成代发单。",
                "档案编号SF13：不是未支付、未生成代发单的数据，无法生成代发单。", "档案编号SF14：支付主体未对接出纳系统，无法生成代发单。",
                "档案编号SF15：支付主体对接的出纳系统与当前环境不一致，无法生成代发单。", "档案编号SF16：银行卡与是否必须有银行卡不一致，无法生成代发单。",
                "档案编号SF17：银行账号变更单未完成，无法生成代发单。"), messages(out));
        assertEquals("other", stored(out, "hsas_paydetail", 11).getString("lockuuid"));
        assertEquals("1", stored(out, "hsas_paydetail", 18).getString("agencypaystate"));
        assertEquals("1", stored(out, "hsas_paydetail", 18).getString("paystate"));
    }
}
