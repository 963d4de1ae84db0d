/*
 * Checks that saving a normal-pay salary file is rejected when another file, or an older version
 * on the same relation, overlaps its dates, while the rest of the batch is still saved.
 */
package kd.swc.hsas.opplugin.validator.salaryfile;

import static host.Run.all;
import static host.Run.indexed;
import static host.Run.stored;
import static kd.swc.hsas.opplugin.SalaryFileTestData.file;
import static kd.swc.hsas.opplugin.SalaryFileTestData.run;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

/** The validators bound directly to the salary file save. */
class SalaryFileSaveEmpPosValidatorTest {
    @Test
    void rejectsNormalPayFileOverlappingAnotherFileOrVersionOnTheSameRelation() {
        // Seeds file 1001 (SF001) covering all of 2024, and a non-current version with boid 1009
        // (SF009) covering May to July. Both are on relation 51.
        String data = "{'hsas_salaryfile':[" + file(1001, "SF001", 11, 51, "A", ",'bsed':'2024-01-01','bsled':'2024-12-31'") + ","
                + file(1002, "SF009", 11, 51, "C", ",'boid':1009,'iscurrentversion':'0','bsed':'2024-05-01','bsled':'2024-07-31'") + "]}";
        // Row 0 starts on 2024-06-01, inside both ranges, so it gets both messages. Row 1 is file
        // 1001 itself, moved to February through April, which no longer overlaps SF009. Row 2 has
        // paystatus "0" and is saved despite having the same dates as row 0.
        JSONObject out = run(data, "{'entity':'hsas_salaryfile','key':'save','rows':[" + file(0, "SF005", 11, 51, "A", ",'bsed':'2024-06-01'")
                + "," + file(1001, "SF001", 11, 51, "A", ",'bsed':'2024-02-01','bsled':'2024-04-30'") + ","
                + file(0, "SF006", 11, 51, "A", ",'bsed':'2024-06-01','paystatus':'0'") + "]}");
        assertEquals("0:任职（P51）在2024-01-01至2024-12-31内已存在正常算薪的档案（SF001）。"
                + "|0:任职（P51）在2024-05-01至2024-07-31内已存在正常算薪的档案版本（SF009）。", String.join("|", indexed(out)));
        assertEquals("2024-02-01", stored(out, "hsas_salaryfile", 1001).getString("bsed"));
        // The count is the two seeded files plus row 2. Row 0 is not stored.
        assertEquals(3, all(out, "hsas_salaryfile").size());
    }
}
