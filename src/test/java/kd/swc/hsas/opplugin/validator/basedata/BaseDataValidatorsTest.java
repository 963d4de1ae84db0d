/*
 * Runs a proration scheme save through the test host and checks which rows the rule linking type
 * and entries rejects.
 */
package kd.swc.hsas.opplugin.validator.basedata;

import static host.Run.all;
import static host.Run.indexed;
import static host.Run.run;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

/** The base data validators that the registry binds directly, run through the start. */
class BaseDataValidatorsTest {

    @Test
    void prorationSchemeEntriesFollowItsType() {
        String entry = ",'entryentity':[{'salaryitem':{'id':11}}]}";
        JSONObject out = run("", "{'entity':'hsas_prorationscheme','key':'save','rows':[{'number':'P1','prorationtype':'1'},"
                + "{'number':'P2','prorationtype':'2'" + entry + ",{'number':'P3','prorationtype':'2'},{'number':'P4','prorationtype':'1'" + entry + "]}");
        // Indexes are zero-based. P3 (type "2", no entry) and P4 (type "1" with an entry) fail. P1
        // and P2 are saved, which gives two stored schemes.
        assertEquals(List.of("2:分段类型为项目分段时，必须存在一个分段处理项目。", "3:分段类型为期间分段时，不可存在分段处理项目。"), indexed(out));
        assertEquals(2, all(out, "hsas_prorationscheme").size());
    }
}
