package kd.swc.hsas.opplugin.web.callist;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.swc.hsas.opplugin.web.cal.CalRun;

class CalListRuleSaveOpTest {
    @Test
    void saveNeedsAJsonRuleContent() {
        CalRun r = new CalRun("{}", "{'entity':'hsas_callistrule','key':'save','rows':[{'number':'R1','rulecontent':'{\\'a\\':1}'},"
            + "{'number':'R2'},{'number':'R3','rulecontent':'{a'}]}");
        assertEquals(List.of("1:请设置规则内容。", "2:规则内容格式不正确。"), r.messages());
        assertEquals("R1", r.all("hsas_callistrule").getJSONObject(0).getString("number"));
    }
}
