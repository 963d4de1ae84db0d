package kd.swc.hsas.opplugin.web.calplatform;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.swc.hsas.opplugin.web.cal.CalRun;

class CalPlatformConfigSaveOpTest {
    @Test
    void saveKeepsOneSetOfGlobalParameters() {
        CalRun r = new CalRun("{'hsas_calplatformconfig':[{'id':1,'maxcount':5},{'id':2,'maxcount':6}]}",
            "{'entity':'hsas_calplatformconfig','key':'save','rows':[{'id':1,'maxcount':9},{'maxcount':7}]}");
        assertEquals(List.of("0:全局参数已存在，请修改已有的参数设置。", "1:全局参数已存在，请修改已有的参数设置。"), r.messages());
        r = new CalRun("{'hsas_calplatformconfig':[{'id':1,'maxcount':5}]}",
            "{'entity':'hsas_calplatformconfig','key':'save','rows':[{'id':1,'maxcount':9},{'maxcount':7}]}");
        assertEquals(List.of("1:全局参数已存在，请修改已有的参数设置。"), r.messages());
        assertEquals(9, r.stored("hsas_calplatformconfig", 1).getIntValue("maxcount"));
    }
}
