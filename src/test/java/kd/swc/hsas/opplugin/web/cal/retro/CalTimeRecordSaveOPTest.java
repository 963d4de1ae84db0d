package kd.swc.hsas.opplugin.web.cal.retro;

import static host.Run.indexed;
import static host.Run.run;
import static host.Run.stored;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

class CalTimeRecordSaveOPTest {
    @Test
    void saveRefusesToDropALockedSceneEntry() {
        JSONObject r = run("{'hsas_caltimerecord':[{'id':1,'sceneentity':[{'id':11,'auditperiod':{'id':5}},{'id':12}]},"
            + "{'id':2,'sceneentity':[{'id':21,'curchangetime':'2024-01-05 10:00:00'},{'id':22}]}]}",
            "{'entity':'hsas_caltimerecord','key':'save','rows':[{'id':1,'sceneentity':[{'id':11,'auditperiod':{'id':5}}]},"
            + "{'id':2,'sceneentity':[{'id':22}]}]}");
        assertEquals(List.of("1:部分核算场景下存在已审核/已计算/变动数据，不允许删除。"), indexed(r));
        assertEquals(1, stored(r, "hsas_caltimerecord", 1).getJSONArray("sceneentity").size());
        assertEquals(2, stored(r, "hsas_caltimerecord", 2).getJSONArray("sceneentity").size());
    }
}
