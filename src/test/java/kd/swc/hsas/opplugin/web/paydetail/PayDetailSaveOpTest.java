/*
 * Seeds one calculation task and two calculation persons, saves pay details with and without the
 * isIgnore option, and checks which fields the save fills from defaults, the task, the person, the
 * file history and the bank card.
 */
package kd.swc.hsas.opplugin.web.paydetail;

import static host.Run.all;
import static host.Run.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

/** The pay detail save as the host runs it: a JSON input through the start's OperationServiceImpl. */
class PayDetailSaveOpTest {
    /**
     * Task 600 has payroll date 2024-03-25, calcount "1" and scene 90. Person 501 (calstatus "4",
     * onholdstatus "1") carries position 31, job 32, labor status 33 and result 7001. Person 502
     * (calstatus "3") carries result 7002.
     */
    private static final String DATA = "'hsas_calpayrolltask':[{'id':600,'payrolldate':'2024-03-25','calcount':'1','payrollscene':{'id':90}}],"
            + "'hsas_calperson':[{'id':501,'calstatus':'4','caltask':{'$entity':'hsas_calpayrolltask','id':600},'calresultid':7001,'onholdstatus':'1',"
            + "'empposorgrelsndet':{'position':{'id':31},'job':{'id':32}},'empentrelsndet':{'laborrelstatus':{'id':33}}},"
            + "{'id':502,'calstatus':'3','caltask':{'$entity':'hsas_calpayrolltask','id':600},'calresultid':7002}]";

    /**
     * Wraps the rows and the option text into one save request. Each call seeds DATA afresh.
     */
    private static JSONObject save(String rows, String option) {
        return run(DATA, "{'entity':'hsas_paydetail','key':'save','rows':[" + rows + "],'option':{" + option + "}}");
    }

    private static JSONObject saved(JSONObject out, int i) {
        return all(out, "hsas_paydetail").getJSONObject(i);
    }

    @Test
    void saveFillsDefaultsAndCopiesFromTheCalculationTaskFileAndCard() {
        // Row 1 links person 501, a file history with empgroup 61, and a bank card whose own
        // nested card names deposit bank 71. Row 2 links person 502 and sends onholdstatus "4".
        JSONObject out = save("{'calpersonid':501,'salaryfilehis':{'id':801,'empgroup':{'id':61}},'perbankcard':{'id':901,"
                + "'perbankcard':{'bankdeposit':{'id':71}}}},{'calpersonid':502,'onholdstatus':'4'}", "");
        JSONObject first = saved(out, 0);
        // Row 1 gets defaults of paystate "1", bankofferstatus "0", agencypaystate "0" and
        // abandonedstatus false.
        assertEquals("1", first.getString("paystate"));
        assertEquals("0", first.getString("bankofferstatus"));
        assertEquals("0", first.getString("agencypaystate"));
        assertFalse(first.getBooleanValue("abandonedstatus"));
        // caltableid comes from person 501's calresultid. The task, position and labor status come
        // from the person, and the scene comes from task 600.
        assertEquals(7001, first.getIntValue("caltableid"));
        assertEquals(600, first.getJSONObject("caltask").getIntValue("id"));
        assertEquals(31, first.getJSONObject("position").getIntValue("id"));
        assertEquals(33, first.getJSONObject("laborrelstatus").getIntValue("id"));
        assertEquals(90, first.getJSONObject("payrollscene").getIntValue("id"));
        // The period text joins the payroll date's year 2024 and month 3 with calcount "1", giving
        // "2024年3月第1次".
        assertEquals("2024年3月第1次", first.getString("calperiod"));
        // empgroup comes from salaryfilehis, and the bank from
        // perbankcard.perbankcard.bankdeposit.
        assertEquals(61, first.getJSONObject("empgroup").getIntValue("id"));
        assertEquals(71, first.getJSONObject("bank").getIntValue("id"));
        assertEquals(1, first.getIntValue("creator"));
        JSONObject second = saved(out, 1);
        // Row 2, for person 502 with onholdstatus "4", gets paystate "0" where row 1 got "1", and
        // keeps its onholdstatus "4".
        assertEquals("0", second.getString("paystate"));
        assertEquals("4", second.getString("onholdstatus"));
        assertEquals(502, second.getIntValue("calpersonid"));
    }

    @Test
    void saveWithIsIgnoreStoresTheDetailAsGiven() {
        // With isIgnore "TRUE" the row is stored as sent: no paystate default and no task copied
        // from person 501.
        JSONObject first = saved(save("{'calpersonid':501}", "'isIgnore':'TRUE'"), 0);
        assertNull(first.getString("paystate"));
        assertNull(first.get("caltask"));
    }
}
