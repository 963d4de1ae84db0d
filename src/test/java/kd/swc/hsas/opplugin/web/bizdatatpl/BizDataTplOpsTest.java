package kd.swc.hsas.opplugin.web.bizdatatpl;

import static host.Run.all;
import static host.Run.example;
import static host.Run.result;
import static host.Run.run;
import static host.Run.stored;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import host.Main;

/** The business data bill and template ops, which add nothing to the platform's own action, as the host runs them. */
class BizDataTplOpsTest {

    @Test
    void eachKeyDoesThePlatformsActionOnBothBills() {
        String[][] keyAndStatus = {{"audit", "C"}, {"unaudit", "A"}, {"donothing_reject", "B"}, {"donothing_abandon", "B"},
            {"donothing_updatebsled", "B"}};
        for (String[] k : keyAndStatus) {
            JSONObject in = example("bizdata-tpl-audit.json");
            in.getJSONObject("operate").put("key", k[0]);
            JSONObject out = Main.run(in);
            assertEquals("[1,2]", result(out).getJSONArray("successPkIds").toJSONString(), k[0]);
            assertEquals(k[1] + k[1], stored(out, "hsas_bizdata", 1).getString("status") + stored(out, "hsas_bizdata", 2).getString("status"), k[0]);
        }
        JSONObject out = run("{}", "{'entity':'hsas_bizdatatpl','key':'save','rows':[{'number':'T1'},{'number':'T2'}]}");
        assertEquals(2, all(out, "hsas_bizdatatpl").size());
    }
}
