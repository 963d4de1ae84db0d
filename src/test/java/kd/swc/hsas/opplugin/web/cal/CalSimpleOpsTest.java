package kd.swc.hsas.opplugin.web.cal;

import static host.Run.all;
import static host.Run.indexed;
import static host.Run.result;
import static host.Run.run;
import static host.Run.stored;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

/** The pay node, retro event, salary slip and cal person add ops as the host runs them. */
class CalSimpleOpsTest {

    @Test
    void payNodeSaveRefusesATakenNumber() {
        JSONObject r = run("{'hsas_paynode':[{'id':1,'number':'N1'}]}",
            "{'entity':'hsas_paynode','key':'save','rows':[{'number':'N1'},{'number':'N2'}]}");
        assertEquals(List.of("0:编码“N1”已存在。"), indexed(r));
        assertEquals(2, all(r, "hsas_paynode").size());
    }

    @Test
    void payNodeSchemeRenumbersEntriesByPeriod() {
        JSONObject r = run("{'hsas_paynodescm':[{'id':1,'entryentity':[{'id':11,'seq':1,'calperiod':{'id':101}},"
            + "{'id':12,'seq':2,'calperiod':{'id':102}},{'id':13,'seq':3}]}]}",
            "{'entity':'hsas_paynodescm','key':'save','ids':[1],'option':{'resetOrder':{'101':2,'102':1}}}");
        List<Integer> seqs = stored(r, "hsas_paynodescm", 1).getJSONArray("entryentity").stream()
            .map(e -> ((com.alibaba.fastjson.JSONObject) e).getIntValue("seq")).toList();
        assertEquals(List.of(2, 1, 3), seqs);
    }

    @Test
    void retroEventAbandonMarksTheEvents() {
        JSONObject r = run("{'hsas_retroevent':[{'id':1,'eventstatus':'A'},{'id':2,'eventstatus':'A'},{'id':3,'eventstatus':'A'}]}",
            "{'entity':'hsas_retroevent','key':'abandon','ids':[1,2]}");
        assertEquals("C", stored(r, "hsas_retroevent", 2).getString("eventstatus"));
        assertEquals("A", stored(r, "hsas_retroevent", 3).getString("eventstatus"));
    }

    @Test
    void salarySlipPrintNeedsAnAuditedRecord() {
        JSONObject r = run("{'hsas_salaryslip':[{'id':1,'calstatus':'3'},{'id':2,'calstatus':'2'}]}",
            "{'entity':'hsas_salaryslip','key':'print','ids':[1,2]}");
        assertEquals(List.of("1:只能打印已审核的核算记录的工资条。"), indexed(r));
        assertEquals("[1]", result(r).getString("successPkIds"));
    }

    @Test
    void calPersonAddRefusesAFileAlreadyInTheTaskAndAnApprovedTask() {
        JSONObject r = run("{'hsas_calpayrolltask':[{'id':7,'taskstatus':'2'},{'id':8,'taskstatus':'5'}],"
            + "'hsas_calperson':[{'id':1,'caltask':{'id':7,'$entity':'hsas_calpayrolltask'},'bo':501,'filenumber':'F1'}]}",
            "{'entity':'hsas_calperson','key':'save','rows':[{'caltask':{'id':7,'$entity':'hsas_calpayrolltask'},'bo':501,'filenumber':'F1'},"
            + "{'caltask':{'id':8,'taskstatus':'5'},'bo':502},{'caltask':{'id':7,'$entity':'hsas_calpayrolltask'},'bo':503}]}");
        assertEquals(List.of("0:F1：该薪资档案已在核算任务中。", "1:核算任务已审批通过，不允许再添加核算人员。"), indexed(r));
        assertEquals(2, all(r, "hsas_calperson").size());
        assertNull(stored(r, "hsas_calperson", 2));
    }
}
