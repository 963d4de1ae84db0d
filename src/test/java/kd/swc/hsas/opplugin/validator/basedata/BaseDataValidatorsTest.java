package kd.swc.hsas.opplugin.validator.basedata;

import static host.Run.all;
import static host.Run.indexed;
import static host.Run.run;
import static host.Run.stored;
import static kd.swc.hsas.opplugin.web.basedata.BaseDataOpsTest.GOOD_ROWS;
import static kd.swc.hsas.opplugin.web.basedata.BaseDataOpsTest.ITEMS;
import static kd.swc.hsas.opplugin.web.basedata.BaseDataOpsTest.row;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

/** The base data validators that the registry binds directly, run through the start. */
class BaseDataValidatorsTest {

    @Test
    void calRuleSubmitNamesTheItemsItsFormulasUseButLack() {
        JSONObject out = run(ITEMS + ",'hsas_calrule':[{'id':1,'number':'R1','status':'A','calruleitementry':" + GOOD_ROWS + "},"
                + "{'id':2,'number':'R2','status':'A','calruleitementry':[" + row(11, "1", ",'formula':{'id':21}") + "]}]",
                "{'entity':'hsas_calrule','key':'submit','ids':[1,2]}");
        assertEquals(List.of("1:F base：计算公式使用的薪酬项目未全部添加，缺少Item SI003。"), indexed(out));
        assertEquals("B", stored(out, "hsas_calrule", 1).getString("status"));
        assertEquals("A", stored(out, "hsas_calrule", 2).getString("status"));
    }

    @Test
    void prorationSchemeEntriesFollowItsType() {
        String entry = ",'entryentity':[{'salaryitem':{'id':11}}]}";
        JSONObject out = run("", "{'entity':'hsas_prorationscheme','key':'save','rows':[{'number':'P1','prorationtype':'1'},"
                + "{'number':'P2','prorationtype':'2'" + entry + ",{'number':'P3','prorationtype':'2'},{'number':'P4','prorationtype':'1'" + entry + "]}");
        assertEquals(List.of("2:分段类型为项目分段时，必须存在一个分段处理项目。", "3:分段类型为期间分段时，不可存在分段处理项目。"), indexed(out));
        assertEquals(2, all(out, "hsas_prorationscheme").size());
    }
}
