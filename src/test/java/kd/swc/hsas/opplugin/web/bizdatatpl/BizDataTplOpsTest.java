package kd.swc.hsas.opplugin.web.bizdatatpl;

import static host.Run.all;
import static host.Run.example;
import static host.Run.result;
import static host.Run.run;
import static host.Run.stored;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

import com.alibaba.fastjson.JSONObject;

import host.Main;

/** The business data bill and template ops, which add nothing to the platform's own action, as the host runs them. */
class BizDataTplOpsTest {

    /** Each business data op (audit, unaudit, reject, abandon, end date update) does the platform's action on both bills. */
    @ParameterizedTest
    @CsvSource({"audit,C", "unaudit,A", "donothing_reject,B", "donothing_abandon,B", "donothing_updatebsled,B"})
    void eachKeyDoesThePlatformsActionOnBothBills(String key, String status) {
        JSONObject in = example("bizdata-tpl-audit.json");
        in.getJSONObject("operate").put("key", key);
        JSONObject out = Main.run(in);
        assertEquals("[1,2]", result(out).getJSONArray("successPkIds").toJSONString());
        assertEquals(status + status, stored(out, "hsas_bizdata", 1).getString("status") + stored(out, "hsas_bizdata", 2).getString("status"));
    }

    @Test
    void templateSaveStoresTheTemplates() {
        JSONObject out = run("{}", "{'entity':'hsas_bizdatatpl','key':'save','rows':[{'number':'T1'},{'number':'T2'}]}");
        assertEquals(2, all(out, "hsas_bizdatatpl").size());
    }
}
