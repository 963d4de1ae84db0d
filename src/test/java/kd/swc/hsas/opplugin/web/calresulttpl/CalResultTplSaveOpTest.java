/*
 * Saves a new default result template through the host and checks which stored templates keep
 * their default flag, decided by whether they share a payroll group with the new one.
 */
package kd.swc.hsas.opplugin.web.calresulttpl;

import static host.Run.run;
import static host.Run.stored;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

class CalResultTplSaveOpTest {
    @Test
    void aNewDefaultTemplateClearsTheDefaultOfTheOthersOfItsGroups() {
        // Template 1 shares payroll group 10 with the saved template 3, while template 2 is alone
        // in group 20.
        JSONObject r = run("{'hsas_calresulttpl':[{'id':1,'isdefault':'1','payrollgroups':[{'fbasedataid_id':10}]},"
            + "{'id':2,'isdefault':'1','payrollgroups':[{'fbasedataid_id':20}]}]}",
            "{'entity':'hsas_calresulttpl','key':'save','rows':[{'id':3,'isdefault':'1','payrollgroups':[{'fbasedataid_id':10}]}]}");
        // Only the template that shares a group loses its flag, and the cleared flag reads back as
        // null rather than '0'.
        assertNull(stored(r, "hsas_calresulttpl", 1).getString("isdefault"));
        assertEquals("1", stored(r, "hsas_calresulttpl", 2).getString("isdefault"));
        assertEquals("1", stored(r, "hsas_calresulttpl", 3).getString("isdefault"));
    }
}
