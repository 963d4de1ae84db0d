/*
 * Runs the step configuration's next, save and submit through the host and checks the indexed
 * messages and what was stored. Each batch mixes passing and failing rows. Each message reads as
 * the failing row's index, a colon, then the text.
 */
package kd.swc.hsas.opplugin.web.calstep;

import static host.Run.all;
import static host.Run.indexed;
import static host.Run.run;
import static host.Run.stored;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

/** The calculation step configuration's next, save and submit ops as the host runs them. */
class CalStepCfgOpsTest {
    /**
     * A step with the person filter on and both its target and field filled, so it passes the
     * submit filter check. The tests splice it in as a JSON fragment.
     */
    private static final String STEP = "{'stepname':'S1','iscalpersonfilter':true,'calpersontarget':'hsas_calperson','calpersonfield':'id'}";

    @Test
    void nextNeedsANameAndAStep() {
        JSONObject r = run("{}", "{'entity':'hsas_calstepcfg','key':'next','rows':[{'name':'A','cfgtreeent':[" + STEP + "]},{'number':'B'}]}");
        // Row 0 has a name and a step, so it passes. Row 1 lacks both and gets two messages, the
        // name message first.
        assertEquals(List.of("1:请填写名称。", "1:请至少配置一个核算步骤。"), indexed(r));
    }

    @Test
    void saveRefusesATakenNumberAndARepeatedStepName() {
        JSONObject r = run("{'hsas_calstepcfg':[{'id':1,'number':'C1'}]}", "{'entity':'hsas_calstepcfg','key':'save',"
            + "'rows':[{'number':'C1'},{'number':'C2','cfgtreeent':[" + STEP + "," + STEP + "]},{'number':'C3','cfgtreeent':[" + STEP + "]}]}");
        // Row 0 clashes with the stored C1 and row 1 repeats the step name S1, so only row 2 is
        // saved.
        assertEquals(List.of("0:编码“C1”已存在。", "1:步骤名称“S1”重复。"), indexed(r));
        // The stored C1 plus the saved C3.
        assertEquals(2, all(r, "hsas_calstepcfg").size());
    }

    @Test
    void submitNeedsTheFilterFieldsAndTheTaskStatusOfEachPage() {
        JSONObject r = run("{'hsas_calstepcfg':[{'id':1,'status':'A','cfgtreeent':[" + STEP + "],'stepdefpageent':[{'caltaskstatus':'2'}]},"
            + "{'id':2,'status':'A','cfgtreeent':[{'stepname':'S2','isperiodfilter':true,'periodtarget':'t','periodstartfield':'s'}]},"
            + "{'id':3,'status':'A','stepdefpageent':[{'stepentid':5}]}]}", "{'entity':'hsas_calstepcfg','key':'submit','ids':[1,2,3]}");
        // Record 2 turns on the period filter without every field it needs, and record 3 has a
        // page with no task status. Record 1 passes, so it alone moves from A to B while the
        // refused ones keep A.
        assertEquals(List.of("1:步骤“S2”已启用过滤，请完善过滤对象及过滤字段。", "2:请为每个步骤页面选择核算任务状态。"), indexed(r));
        assertEquals("B", stored(r, "hsas_calstepcfg", 1).getString("status"));
        assertEquals("A", stored(r, "hsas_calstepcfg", 2).getString("status"));
    }
}
