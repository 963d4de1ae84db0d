package kd.swc.hsas.opplugin.web.calplatform;

import static host.Run.indexed;
import static host.Run.run;
import static host.Run.stored;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

class CalPlatformConfigSaveOpTest {
    @Test
    void saveKeepsOneSetOfGlobalParameters() {
        JSONObject r = run("{'hsas_calplatformconfig':[{'id':1,'maxcount':5},{'id':2,'maxcount':6}]}",
            "{'entity':'hsas_calplatformconfig','key':'save','rows':[{'id':1,'maxcount':9},{'maxcount':7}]}");
        assertEquals(List.of("0:全局参数已存在，请修改已有的参数设置。", "1:全局参数已存在，请修改已有的参数设置。"), indexed(r));
        r = run("{'hsas_calplatformconfig':[{'id':1,'maxcount':5}]}",
            "{'entity':'hsas_calplatformconfig','key':'save','rows':[{'id':1,'maxcount':9},{'maxcount':7}]}");
        assertEquals(List.of("1:全局参数已存在，请修改已有的参数设置。"), indexed(r));
        assertEquals(9, stored(r, "hsas_calplatformconfig", 1).getIntValue("maxcount"));
    }
}
