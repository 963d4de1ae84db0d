package kd.swc.hsas.opplugin.web.callist;

import static host.Run.all;
import static host.Run.indexed;
import static host.Run.run;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

class CalListRuleSaveOpTest {
    @Test
    void saveNeedsAJsonRuleContent() {
        JSONObject r = run("{}", "{'entity':'hsas_callistrule','key':'save','rows':[{'number':'R1','rulecontent':'{\\'a\\':1}'},"
            + "{'number':'R2'},{'number':'R3','rulecontent':'{a'}]}");
        assertEquals(List.of("1:请设置规则内容。", "2:规则内容格式不正确。"), indexed(r));
        assertEquals("R1", all(r, "hsas_callistrule").getJSONObject(0).getString("number"));
    }
}
