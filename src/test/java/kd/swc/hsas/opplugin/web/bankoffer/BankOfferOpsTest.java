/*
 * Tests for the bank offer operations on fetch configs, bank report logs and pay details, each run
 * once through run. Log 42 is already marked failed, so every log op refuses it with its own
 * message. The detail helper links pay details to log 41 and to a calculation person, so tests can
 * check the person's pay status after a pay detail changes.
 */
package kd.swc.hsas.opplugin.web.bankoffer;

import static host.Run.all;
import static host.Run.result;
import static host.Run.run;
import static host.Run.stored;
import static host.Run.texts;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

/** Each bank offer op as the host runs it: a JSON input through the start's OperationServiceImpl. */
class BankOfferOpsTest {
    /**
     * Log 41 is valid and log 42 is already marked failed.
     */
    private static final String LOGS = "'hsas_bankreportlog':[{'id':41,'number':'BL41','isfailure':false},{'id':42,'number':'BL42','isfailure':true}]";

    /** A pay detail of calculation person 5<id>, exported to bank offer log 41. */
    private static String detail(long id, String extra) {
        // Extra text is added after the default keys, so a key it repeats, such as paystate, comes
        // later in the object. For id 51, calpersonid becomes 551 by joining strings.
        return "{'id':" + id + ",'calpersonid':5" + id + ",'paystate':'1','bankofferstatus':'1','abandonedstatus':false,"
                + "'bankofferlog':{'id':41}" + extra + "}";
    }

    @Test
    void fetchConfigDeleteKeepsValuesATemplateUses() {
        // Config 31 is used by template 1's detail entry, so it is kept and a reference message
        // comes back; config 32 is deleted.
        JSONObject out = run("'hsas_bankofferfetchconfig':[{'id':31},{'id':32}],'hsas_bankoffertpl':[{'id':1,'detailent':[{'fieldselect':{'id':31}}]}]",
                "{'entity':'hsas_bankofferfetchconfig','key':'delete','ids':[31,32]}");
        assertEquals(List.of("“银行报盘模板”的字段“字段取值”引用了此数据，不能被删除。"), texts(out));
        JSONArray left = all(out, "hsas_bankofferfetchconfig");
        assertEquals(1, left.size());
        assertEquals(31, left.getJSONObject(0).getIntValue("id"));
    }

    @Test
    void logInvalidInvalidatesTheLogAndItsUnpaidDetails() {
        // Detail 51 is unpaid, detail 52 is in pay state 3 and detail 53 is abandoned, so only 51
        // is invalidated.
        JSONObject out = run(LOGS + ",'hsas_calperson':[{'id':551,'paystatus':'1'}],'hsas_paydetail':[" + detail(51, ",'bankofferfailureres':'old'")
                + "," + detail(52, ",'paystate':'3'") + "," + detail(53, ",'abandonedstatus':true") + "]",
                "{'entity':'hsas_bankreportlog','key':'invalid','ids':[41,42],'option':{'text':'wrong bank'}}");
        assertEquals(List.of("银行报盘记录BL42已作废，无法重复作废。"), texts(out));
        JSONObject log = stored(out, "hsas_bankreportlog", 41);
        // Log 41 is marked failed with the option text as its reason.
        assertTrue(log.getBooleanValue("isfailure"));
        assertEquals("wrong bank", log.getString("failurereason"));
        JSONObject invalided = stored(out, "hsas_paydetail", 51);
        assertEquals("2", invalided.getString("bankofferstatus"));
        // The new failure text is the reason, then a date and time, then "; " and the old text.
        assertTrue(invalided.getString("bankofferfailureres").matches("wrong bank \\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d; old"));
        assertEquals("1", stored(out, "hsas_paydetail", 52).getString("bankofferstatus"));
        assertEquals("1", stored(out, "hsas_paydetail", 53).getString("bankofferstatus"));
        // Person 551 keeps pay status 1.
        assertEquals("1", stored(out, "hsas_calperson", 551).getString("paystatus"));
    }

    @Test
    void resultRecordWritesTheBanksTextOnValidLogs() {
        JSONObject out = run(LOGS, "{'entity':'hsas_bankreportlog','key':'resultrecord','ids':[41,42],'option':{'text':'paid 2 of 3'}}");
        // The bank's text is written only to log 41; log 42 is refused and keeps no result.
        assertEquals(List.of("银行报盘记录BL42已作废，无法记录银行处理结果。"), texts(out));
        assertEquals("paid 2 of 3", stored(out, "hsas_bankreportlog", 41).getString("bankofferresult"));
        assertNull(stored(out, "hsas_bankreportlog", 42).getString("bankofferresult"));
    }

    @Test
    void payDetailInvalidTakesThePayStateOfTheBillEntryAndSkipsUnexportedDetails() {
        // Detail 61 is in pay state 2 and sits on agency pay bill 5, whose entry has pay state 3.
        // Detail 62 has bank offer status 0.
        JSONObject out = run("'hsas_calperson':[{'id':561,'paystatus':'2'}],'hsas_agencypaybill':[{'id':5,'entryentity':[{'paydetail':{'id':61},"
                + "'paystate':'3'}]}],'hsas_paydetail':[" + detail(61, ",'paystate':'2','agencypaybill':{'id':5}") + ","
                + detail(62, ",'bankofferstatus':'0'") + "]",
                "{'entity':'hsas_paydetail','key':'bankofferinvalid','ids':[61,62],'option':{'invalidReason':'bank refused'}}");
        // Only 61 succeeds, since detail 62 has bank offer status 0 and is skipped.
        assertEquals(List.of(61), result(out).getJSONArray("successPkIds").toJavaList(Integer.class));
        JSONObject invalided = stored(out, "hsas_paydetail", 61);
        assertEquals("2", invalided.getString("bankofferstatus"));
        // Detail 61 ends in pay state 5, and its person 561 takes pay status 5 as well.
        assertEquals("5", invalided.getString("paystate"));
        // The reason is followed by the date and time, in the same form as the log test.
        assertTrue(invalided.getString("bankofferfailureres").startsWith("bank refused 2"));
        assertEquals("0", stored(out, "hsas_paydetail", 62).getString("bankofferstatus"));
        assertEquals("5", stored(out, "hsas_calperson", 561).getString("paystatus"));
    }
}
