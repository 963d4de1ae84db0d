/*
 * Runs the guide's audit and unaudit ops over the same three temporary rows and compares the
 * stored statuses.
 */
package kd.swc.hsas.opplugin.web.importtaskguide;

import static host.Run.all;
import static host.Run.run;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

/** The import guide's audit and unaudit as the host runs them: a JSON input through the start's OperationServiceImpl. */
class ImportTaskGuideOpTest {
    /**
     * Each call seeds rows with statuses "3", "4" and "2" afresh and runs one op over all three.
     * It returns the stored statuses in row order.
     */
    private static List<String> statuses(String key) {
        JSONObject out = run("{'hsas_temporarydata':[{'id':1,'datastatus':'3'},{'id':2,'datastatus':'4'},{'id':3,'datastatus':'2'}]}",
                "{'entity':'hsas_temporarydata','key':'" + key + "','ids':[1,2,3]}");
        return all(out, "hsas_temporarydata").stream().map(r -> ((JSONObject) r).getString("datastatus")).toList();
    }

    @Test
    void auditAndUnauditMoveOnlyRowsInTheirStatus() {
        // Audit moves only "3" to "4", and unaudit moves only "4" to "3". Row 3 in status "2"
        // never changes.
        assertEquals(List.of("4", "4", "2"), statuses("donothing_audit"));
        assertEquals(List.of("3", "3", "2"), statuses("donothing_unaudit"));
    }
}
