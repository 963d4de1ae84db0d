package kd.swc.hsas.opplugin.web.calresulttpl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

import kd.swc.hsas.opplugin.web.cal.CalRun;

class CalResultTplSaveOpTest {
    @Test
    void aNewDefaultTemplateClearsTheDefaultOfTheOthersOfItsGroups() {
        CalRun r = new CalRun("{'hsas_calresulttpl':[{'id':1,'isdefault':'1','payrollgroups':[{'fbasedataid_id':10}]},"
            + "{'id':2,'isdefault':'1','payrollgroups':[{'fbasedataid_id':20}]}]}",
            "{'entity':'hsas_calresulttpl','key':'save','rows':[{'id':3,'isdefault':'1','payrollgroups':[{'fbasedataid_id':10}]}]}");
        assertNull(r.stored("hsas_calresulttpl", 1).getString("isdefault"));
        assertEquals("1", r.stored("hsas_calresulttpl", 2).getString("isdefault"));
        assertEquals("1", r.stored("hsas_calresulttpl", 3).getString("isdefault"));
    }
}
