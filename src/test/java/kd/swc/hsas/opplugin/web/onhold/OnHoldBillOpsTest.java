/*
 * Seeds on-hold bills and, per test, calculation persons, pay and allotment details, on-hold files
 * and cache rows. It runs the bill's operations and checks per-bill messages and stored statuses.
 * For abandon and release, the cached id set for the request's pageId picks the bills acted on,
 * not the request's ids alone.
 */
package kd.swc.hsas.opplugin.web.onhold;

import static host.Run.all;
import static host.Run.messages;
import static host.Run.result;
import static host.Run.run;
import static host.Run.stored;
import static host.Run.success;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

/** The on-hold bill ops and the checks bound to its operations, as the host runs them from a JSON input. */
class OnHoldBillOpsTest {
    /**
     * Calculation task 900, shared by every bill built with task true and by the seeded
     * calculation persons, so the messages quote T900.
     */
    private static final String TASK = "{'id':900,'number':'T900'}";

    /** A bill of employee Pn on salary file SFn (or the file given), with a calculation task and record, or with neither. */
    private static String bill(long id, String status, boolean task, long calPerson, long file) {
        // Ids are joined as text, so bill 1 gets employee id 501 and file 1 gets salary file id
        // 601. Two-digit ids would give 5010 and 6010. caltableid carries the calPerson id, which
        // links a bill to the hsas_calperson row with that id, for example bill 3 to person 13.
        return "{'id':" + id + ",'status':'" + status + "','employee':{'id':50" + id + ",'name':'P" + id + "','empnumber':'E" + id + "'},"
                + "'salaryfile':{'id':60" + file + ",'number':'SF" + file + "'}," + (task ? "'caltask':" + TASK + "," : "")
                + "'caltableid':" + calPerson + "}";
    }

    /**
     * Gives a bill with no task, caltableid 0 and a salary file numbered after the bill itself.
     */
    private static String bill(long id, String status) {
        return bill(id, status, false, 0, id);
    }

    /**
     * The key joins the op's id set name with the pageId P1 sent in the request option, and the
     * value is the JSON list of bill ids.
     */
    private static String cache(String key, String ids) {
        return "'swc_appcache':[{'id':80,'region':'hsas_onhold_cache_key','key':'" + key + "','value':" + ids + "}]";
    }

    @Test
    void stopPayStopsOnHoldBillsAndRefusesSavedOnes() {
        // Bill 1 in status "2" is stopped to "4". Bill 2 in status "0" is refused and stays "0".
        JSONObject out = run("'hsas_onholdbill':[" + bill(1, "2", true, 11, 1) + "," + bill(2, "0") + "]",
                "{'entity':'hsas_onholdbill','key':'stoppay','ids':[1,2]}");
        assertEquals("P2(E2)：薪资档案(SF2)为暂存状态，无法进行终止发放，请先进行停缓发再终止发放。", messages(out).getJSONObject(0).getString("message"));
        assertEquals("4", stored(out, "hsas_onholdbill", 1).getString("status"));
        assertEquals("0", stored(out, "hsas_onholdbill", 2).getString("status"));
    }

    @Test
    void undoTakesBackOnlyStoppedBills() {
        // Bill 1 in status "4" returns to "2". Bill 2 in status "2" is refused, leaving one
        // success.
        JSONObject out = run("'hsas_onholdbill':[" + bill(1, "4", true, 11, 1) + "," + bill(2, "2", true, 12, 2) + "]",
                "{'entity':'hsas_onholdbill','key':'undo','ids':[1,2]}");
        assertEquals("P2(E2)：核算任务(T900)不为终止发放状态，无法进行撤销操作。", messages(out).getJSONObject(0).getString("message"));
        assertEquals("2", stored(out, "hsas_onholdbill", 1).getString("status"));
        assertEquals(1, result(out).getJSONArray("successPkIds").size());
    }

    @Test
    void submitRefusesReleasedPaidExportedAndSecondActiveBillsOfAFile() {
        // Bill 1 ("0") is the only one that passes. Bill 2 is "1". Bill 3's person 13 has
        // paystatus "3". Bill 5's person 15 has a pay detail with bankofferstatus "1". Bill 4
        // shares file 4 with bill 9, already "2" and not in the request.
        JSONObject out = run("'hsas_calperson':[{'id':13,'paystatus':'3','employee':{'id':503,'name':'P3','empnumber':'E3'},"
                + "'salaryfile':{'id':603,'number':'SF3'},'caltask':" + TASK + "},{'id':15,'paystatus':'1','caltask':" + TASK
                + ",'employee':{'id':505,'name':'P5','empnumber':'E5'}}],'hsas_paydetail':[{'id':45,'calpersonid':15,'bankofferstatus':'1'}],"
                + "'hsas_onholdbill':[" + bill(1, "0") + "," + bill(2, "1") + "," + bill(3, "0", true, 13, 3) + "," + bill(4, "0") + ","
                + bill(5, "0", true, 15, 5) + "," + bill(9, "2", false, 0, 4) + "]",
                "{'entity':'hsas_onholdbill','key':'submit','ids':[1,2,3,4,5]}");
        JSONArray messages = messages(out);
        // There are four messages, and bill 4's comes last, after bill 5's.
        assertEquals(4, messages.size());
        assertEquals("P2（E2）：薪资档案（SF2）已解薪，无法提交并生效。", messages.getJSONObject(0).getString("message"));
        assertEquals("P3（E3）：薪资档案编号（SF3）核算任务编码（T900）的发放状态为“已付款”，无法提交。", messages.getJSONObject(1).getString("message"));
        // Only the start is compared, since the message goes on past this text.
        assertTrue(messages.getJSONObject(2).getString("message").startsWith("P5(E5)：核算任务编码：T900中的核算记录生成的发放明细已导出报盘。"));
        assertEquals("P4(E4):薪资档案SF4只能存在一行停缓发状态不为“已解薪”的数据，无法提交并生效。", messages.getJSONObject(3).getString("message"));
        // Bill 1 is submitted from "0" to "2". The refused bill 4 keeps "0".
        assertEquals("2", stored(out, "hsas_onholdbill", 1).getString("status"));
        assertEquals("0", stored(out, "hsas_onholdbill", 4).getString("status"));
    }

    @Test
    void abandonRestoresRecordsDetailsAndFilesOfTheCachedBills() {
        // The cache lists bills 1 and 2 while the request sends 1, 2 and 3, so bill 3 is left
        // alone. Each person's hold record carries the status to restore: "1" for person 11 and an
        // empty value for person 12, whose file 602 is bill 2's.
        JSONObject out = run(cache("onHoldAbandonIdSet_P1", "[1,2]") + ",'hsas_calperson':[{'id':11,'salaryfile':{'id':601},'onholdstatus':'2'},"
                + "{'id':12,'salaryfile':{'id':602},'onholdstatus':'2'},{'id':13,'salaryfile':{'id':601},'onholdstatus':'2'}],'hsas_calpersononholdrcd':["
                + "{'id':31,'calpersonid':11,'onholdtype':'2','beforestatus':'1'},{'id':32,'calpersonid':12,'onholdtype':'1','beforestatus':''},"
                + "{'id':33,'calpersonid':13,'onholdtype':'2','beforestatus':'1'}],"
                + "'hsas_paydetail':[{'id':41,'calpersonid':11,'onholdstatus':'2'}],'pcs_allotdetail':[{'id':51,'calpersonid':12,'onholdstatus':'2'}],"
                + "'hsas_onholdfile':[{'id':61,'salaryfile':{'id':602},'status':'2'},{'id':62,'salaryfile':{'id':603},'status':'2'}],"
                + "'hsas_onholdbill':[" + bill(1, "2", true, 11, 1) + "," + bill(2, "2") + "," + bill(3, "2", true, 13, 1) + "]",
                "{'entity':'hsas_onholdbill','key':'abandon','ids':[1,2,3],'option':{'pageId':'P1'}}");
        assertEquals("5", stored(out, "hsas_onholdbill", 1).getString("status"));
        assertEquals("5", stored(out, "hsas_onholdbill", 2).getString("status"));
        assertEquals("2", stored(out, "hsas_onholdbill", 3).getString("status"));
        // Person 11 gets back the beforestatus "1" of record 31.
        assertEquals("1", stored(out, "hsas_calperson", 11).getString("onholdstatus"));
        // Bill 3, on the same salary file but not abandoned, still holds its record.
        assertEquals("2", stored(out, "hsas_calperson", 13).getString("onholdstatus"));
        // Person 12's empty beforestatus is stored as a single space.
        assertEquals(" ", stored(out, "hsas_calperson", 12).getString("onholdstatus"));
        // The pay detail of person 11 and the allotment detail of person 12 are restored the same
        // way, to "1" and a single space.
        assertEquals("1", stored(out, "hsas_paydetail", 41).getString("onholdstatus"));
        assertEquals(" ", stored(out, "pcs_allotdetail", 51).getString("onholdstatus"));
        // On-hold file 61, for bill 2's file 602, is removed, while file 62, for 603 with no bill,
        // stays.
        assertNull(stored(out, "hsas_onholdfile", 61));
        assertEquals("2", stored(out, "hsas_onholdfile", 62).getString("status"));
    }

    @Test
    void abandonClearsThePendingFilesOfAFileWithNoRecordOnHold() {
        // Here file 602 has no calculation person on hold at all, yet its pending on-hold file is
        // still removed.
        JSONObject out = run(cache("onHoldAbandonIdSet_P1", "[2]") + ",'hsas_onholdfile':[{'id':61,'salaryfile':{'id':602},'status':'2'}],"
                + "'hsas_onholdbill':[" + bill(2, "2") + "]", "{'entity':'hsas_onholdbill','key':'abandon','ids':[2],'option':{'pageId':'P1'}}");
        assertNull(stored(out, "hsas_onholdfile", 61));
    }

    @Test
    void releaseReleasesTheCachedBillsAndSendsTheirMessage() {
        // Only bill 1 is cached, so it alone becomes "1" and takes actualreleasedate from the
        // option. One release message is written for it.
        JSONObject out = run(cache("onHoldReleaseIdSet_P1", "[1]") + ",'hsas_onholdbill':[" + bill(1, "2", true, 11, 1) + "," + bill(2, "2") + "]",
                "{'entity':'hsas_onholdbill','key':'release','ids':[1,2],'option':{'pageId':'P1','actualReleaseDate':'2024-05-01'}}");
        JSONObject released = stored(out, "hsas_onholdbill", 1);
        assertEquals("1", released.getString("status"));
        assertEquals("2024-05-01", released.getString("actualreleasedate"));
        assertEquals("2", stored(out, "hsas_onholdbill", 2).getString("status"));
        JSONArray sent = all(out, "msg_message");
        assertEquals(1, sent.size());
        assertEquals("onholdbillrelease", sent.getJSONObject(0).getString("msgtype"));
        assertEquals(1, sent.getJSONObject(0).getIntValue("bizdataid"));
    }

    @Test
    void releaseFailsOnADateItCantRead() {
        // 2024-13-45 has month 13, so the release fails and bill 1 keeps "2".
        JSONObject out = run(cache("onHoldReleaseIdSet_P1", "[1]") + ",'hsas_onholdbill':[" + bill(1, "2") + "]",
                "{'entity':'hsas_onholdbill','key':'release','ids':[1],'option':{'pageId':'P1','actualReleaseDate':'2024-13-45'}}");
        assertFalse(success(out));
        assertEquals("2", stored(out, "hsas_onholdbill", 1).getString("status"));
    }

    @Test
    void deleteRemovesSavedBillsOnlyAndClearsThePageNumbers() {
        // Only bill 1, in status "0", is removed. Bill 2 ("1") and bill 3 ("5") get a message
        // each, and no cache rows remain afterwards.
        JSONObject out = run("'hsas_onholdbill':[" + bill(1, "0") + "," + bill(2, "1") + "," + bill(3, "5") + "]",
                "{'entity':'hsas_onholdbill','key':'delete','ids':[1,2,3],'option':{'pageId':'P1'}}");
        JSONArray messages = messages(out);
        assertEquals("P2（E2）：薪资档案编号(SF2)为已解薪，无法进行删除，只有暂存状态的数据才允许删除。", messages.getJSONObject(0).getString("message"));
        assertEquals("P3（E3）：薪资档案编号(SF3)已废弃，无法进行删除，只有暂存状态的数据才允许删除。", messages.getJSONObject(1).getString("message"));
        assertNull(stored(out, "hsas_onholdbill", 1));
        assertEquals(2, all(out, "hsas_onholdbill").size());
        assertEquals(0, all(out, "swc_appcache").size());
    }

    @Test
    void downloadGoesThroughWithTheBills() {
        // Download succeeds for both bills, whether they are in status "0" or "1".
        JSONObject out = run("'hsas_onholdbill':[" + bill(1, "0") + "," + bill(2, "1") + "]", "{'entity':'hsas_onholdbill','key':'download','ids':[1,2]}");
        assertTrue(success(out));
        assertEquals(2, result(out).getJSONArray("successPkIds").size());
    }
}
