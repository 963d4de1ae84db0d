/*
 * Runs the withholding declaration complete, rollback and delete through the host on two records
 * of one employee, one at dclstatus '0' and one at '1'. Each op acts only on the status it accepts
 * and refuses the other record with the employee's number and name.
 */
package kd.swc.hsas.opplugin.web.cntax.taxwithhold;

import static host.Run.all;
import static host.Run.indexed;
import static host.Run.run;
import static host.Run.stored;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

/** The withholding declaration complete, rollback and delete as the host runs them. */
class TaxWithholdOpsTest {
    /**
     * Record 1 is at dclstatus '0' and record 2 at '1'. Every test starts again from this same
     * data.
     */
    private static final String DATA = "'hsbs_employee':[{'id':9,'empnumber':'E9','name':'Lee'}],'hsas_taxwithholddcl':["
            + "{'id':1,'dclstatus':'0','employee':{'id':9,'$entity':'hsbs_employee'}},"
            + "{'id':2,'dclstatus':'1','employee':{'id':9,'$entity':'hsbs_employee'}}]";

    @Test
    void completeMarksUndeclaredRecords() {
        JSONObject out = run(DATA, "{'entity':'hsas_taxwithholddcl','key':'complete','ids':[1,2]}");
        // Record 2 is already at '1', so it is refused.
        assertEquals(List.of("1:E9Lee：只能标记申报状态为“未申报”的数据。"), indexed(out));
        // Record 1 moves from '0' to '1'.
        assertEquals("1", stored(out, "hsas_taxwithholddcl", 1).getString("dclstatus"));
    }

    @Test
    void rollbackWithdrawsDeclaredRecords() {
        JSONObject out = run(DATA, "{'entity':'hsas_taxwithholddcl','key':'rollback','ids':[1,2]}");
        // Record 1, still at '0', is refused.
        assertEquals(List.of("0:E9Lee：只能撤销申报状态为“已申报”的数据。"), indexed(out));
        // Record 2 goes back from '1' to '0'.
        assertEquals("0", stored(out, "hsas_taxwithholddcl", 2).getString("dclstatus"));
    }

    @Test
    void deleteKeepsDeclaredRecords() {
        JSONObject out = run(DATA, "{'entity':'hsas_taxwithholddcl','key':'delete','ids':[1,2]}");
        // Record 2, at '1', is refused and stays, while record 1 is deleted.
        assertEquals(List.of("1:E9Lee：只能删除报申报状态为“未申报”的数据。"), indexed(out));
        assertEquals(List.of(2), all(out, "hsas_taxwithholddcl").stream()
                .map(r -> ((JSONObject) r).getIntValue("id")).toList());
    }
}
