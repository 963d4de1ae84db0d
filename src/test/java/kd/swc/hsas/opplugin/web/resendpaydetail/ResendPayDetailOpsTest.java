/*
 * Runs the resend and unlock of pay details through the host on details built by detail(), then
 * checks the lock records written, the ids that went through and the lock fields that were
 * cleared.
 */
package kd.swc.hsas.opplugin.web.resendpaydetail;

import static host.Run.all;
import static host.Run.messages;
import static host.Run.result;
import static host.Run.run;
import static host.Run.stored;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

/** The resend and unlock of pay details as the host runs them: a JSON input through the start's OperationServiceImpl. */
class ResendPayDetailOpsTest {
    /** A pay detail of calculation person 50000000<id> in task 600, awaiting payment on no bill. */
    private static String detail(long id, String extra) {
        // The id is appended to the calpersonid digits as text, so id 11 gives 5000000011. extra
        // must begin with a comma; a key it repeats, such as paystate, then appears twice in the
        // text.
        return "{'id':" + id + ",'calpersonid':50000000" + id + ",'caltask':{'id':600},'paystate':'1','agencypaystate':'0',"
                + "'bankofferstatus':'0','abandonedstatus':false" + extra + "}";
    }

    @Test
    void resendKeepsQualifyingPersonsLockedAndReleasesTheOthers() {
        // Detail 11 has the plain defaults. Detail 12 has paystate 3, and detail 13 is on an
        // account modify bill with billstatus B.
        JSONObject out = run("'hsas_paydetail':[" + detail(11, "") + "," + detail(12, ",'paystate':'3'") + ","
                + detail(13, ",'acctmodifybill':{'id':1,'billstatus':'B'}") + "]",
                "{'entity':'hsas_paydetail','key':'resend','ids':[11,12,13],'option':{'pageId':'rs1'}}");
        JSONArray locks = all(out, "hsas_paydetaillock");
        // Only detail 11's person stays in hsas_paydetaillock; the other two are released.
        assertEquals(List.of(5000000011L), locks.stream().map(l -> ((JSONObject) l).getLong("calpersonid")).toList());
        // All three ids still count as succeeded, so the release does not fail the operation.
        assertEquals(List.of(11, 12, 13), result(out).getJSONArray("successPkIds").toJavaList(Integer.class));
    }

    @Test
    void unlockClearsTheLockOfLockedDetailsOnly() {
        // Only detail 11 carries lockuuid, operate and svcdaemoninst. Detail 12 has none.
        JSONObject out = run("'hsas_paydetail':[" + detail(11, ",'lockuuid':'u1','operate':'createbill','svcdaemoninst':'n1'") + ","
                + detail(12, "") + "]", "{'entity':'hsas_paydetail','key':'unlock','ids':[11,12]}");
        // Detail 12 gets "pay detail is not locked, no need to unlock".
        assertEquals("发放明细未被锁定，无需解锁。", messages(out).getJSONObject(0).getString("message"));
        JSONObject unlocked = stored(out, "hsas_paydetail", 11);
        // Detail 11 has all three lock fields cleared to null.
        assertNull(unlocked.getString("lockuuid"));
        assertNull(unlocked.getString("operate"));
        assertNull(unlocked.getString("svcdaemoninst"));
    }
}
