/*
 * Syncs three name lists against the list field configurations and checks the column keys each
 * list ends with and the color given to an added column.
 */
package kd.swc.hsas.opplugin.web.calview;

import static host.Run.run;
import static host.Run.stored;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

class CalNameListSynCfgOpTest {
    @Test
    void syncDropsColumnsWithoutAConfigAndAddsTheMissingOnesKeepingTaxFieldsOnlyInChinaWithoutTaxCalculation() {
        // Config 3 is not used by the view scheme, so it never becomes a column. The single
        // hsas_calcolor row, id 9, is the color the added column points at.
        JSONObject r = run("{'hsas_calcolor':[{'id':9,'number':'#333333'}],'hsbs_callistfieldcfg':["
            + "{'id':1,'number':'empname','name':'Name','isusedbyviewsch':'1','perruleobj':{'number':'hrpi_employee'}},"
            + "{'id':2,'number':'childdeduct','isusedbyviewsch':'1','perruleobj':{'number':'hsbs_employeetaxcn'}},"
            + "{'id':3,'number':'hidden','isusedbyviewsch':'0'}],"
            + "'hsas_calnamelist':[{'id':1,'country':{'id':1000001},'columnentryentity':[{'fieldkey':'old'},{'fieldkey':'empname'}]},"
            + "{'id':2,'country':{'id':2}},{'id':3,'country':{'id':1000001}}]}", "{'entity':'hsas_calnamelist','key':'syncfg','ids':[1,2,3]}");
        // List 1 drops 'old', which has no config, keeps empname and gets childdeduct appended
        // after it.
        assertEquals(List.of("empname", "childdeduct"), keys(r, 1));
        // Index 1 is the appended childdeduct column, which takes color 9.
        assertEquals(9L, stored(r, "hsas_calnamelist", 1).getJSONArray("columnentryentity").getJSONObject(1).getLongValue("calcolor"));
        // List 2, with country 2, gets only empname; the field whose rule object is
        // hsbs_employeetaxcn is left out there.
        assertEquals(List.of("empname"), keys(r, 2));
        // List 3 starts with no columns and gets both, in config order.
        assertEquals(List.of("empname", "childdeduct"), keys(r, 3));
    }

    /**
     * Field keys of a stored list's columns, in stored order.
     */
    private static List<String> keys(JSONObject r, long id) {
        return stored(r, "hsas_calnamelist", id).getJSONArray("columnentryentity").stream().map(c -> ((JSONObject) c).getString("fieldkey")).toList();
    }
}
