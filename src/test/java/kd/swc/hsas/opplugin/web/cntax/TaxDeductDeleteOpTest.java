/*
 * Deletes two deductions, one flagged isused, and checks that only the unused one is removed.
 */
package kd.swc.hsas.opplugin.web.cntax;

import static host.Run.all;
import static host.Run.indexed;
import static host.Run.run;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

/** The deduction delete as the host runs it. */
class TaxDeductDeleteOpTest {

    @Test
    void deleteKeepsUsedDeductions() {
        JSONObject out = run("'hsas_taxdeduct':[{'id':1,'isused':'0'},{'id':2,'isused':'1','employee':{'id':9,'$entity':'hsbs_employee'}}],"
                + "'hsbs_employee':[{'id':9,'empnumber':'E9','name':'Lee'}]", "{'entity':'hsas_taxdeduct','key':'delete','ids':[1,2]}");
        // The refusal names the row by the employee's empnumber joined directly to the name, read
        // through the employee reference.
        assertEquals(List.of("1:E9Lee：数据已被使用，不允许删除。"), indexed(out));
        // Row 2 is all that remains, at position 0.
        assertEquals(2L, all(out, "hsas_taxdeduct").getJSONObject(0).getLongValue("id"));
    }
}
