/*
 * Runs the payroll scene save through the host and checks the messages and the stored rows. A
 * plain save refuses a row whose chosen period type or calculation rule is unaudited or disabled.
 * On a row it keeps with lssuepayslip false, it drops the payslip references and the entries. A
 * detail save checks the rule groups held as a JSON string in groupcontent.
 */
package kd.swc.hsas.opplugin.web.payrollscene;

import static host.Run.all;
import static host.Run.run;
import static host.Run.texts;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

/** The payroll scene save as the host runs it: a JSON input through the start's OperationServiceImpl. */
class PayRollSceneSaveOpTest {
    @Test
    void saveChecksTheChosenDataAndClearsThePayslipSettingsAndTheEntries() {
        // Row 1's period type is audited and enabled (C, 1), so row 1 passes. Row 2's period type
        // has status A, and its calculation rule has enable 0.
        JSONObject out = run("{}", "{'entity':'hsas_payrollscene','key':'save','rows':[{'id':1,'lssuepayslip':false,"
                + "'periodtype':{'id':5,'status':'C','enable':'1'},'releasesalaryslip':{'id':6},'salaryslipview':{'id':7},"
                + "'callistrule':{'id':8},'entryentity':[{'attachcondition':'1'}]},"
                + "{'id':2,'periodtype':{'id':9,'status':'A'},'calrule':{'id':10,'status':'C','enable':'0'}}]}");
        // Both messages come from row 2: "period type is unaudited or disabled", then "calculation
        // rule is unaudited or disabled".
        assertEquals(List.of("“期间类型”未审核或已禁用，请重新选择。", "“计算规则”未审核或已禁用，请重新选择。"), texts(out));
        // Index 0 is row 1, as the kept period type id 5 below confirms.
        JSONObject saved = all(out, "hsas_payrollscene").getJSONObject(0);
        // With lssuepayslip false, the release and calculation list rule references are cleared,
        // and so is the one entry with attachcondition 1.
        assertNull(saved.get("releasesalaryslip"));
        assertNull(saved.get("callistrule"));
        assertEquals(0, saved.getJSONArray("entryentity").size());
        assertEquals(5L, saved.getJSONObject("periodtype").getLongValue("id"));
    }

    @Test
    void aDetailSaveNeedsRulesInEachGroupAndItemsWhereTheRuleAttachesThem() {
        JSONObject out = run("{}", "{'entity':'hsas_payrollscene','key':'save','option':{'isDetail':'true'},'rows':[{'id':1,"
                + "'groupcontent':'[{\\'name\\':{\\'zh_CN\\':\\'G1\\'},\\'rules\\':[{\\'attachcondition\\':\\'0\\'},"
                + "{\\'attachcondition\\':\\'1\\',\\'bizItems\\':[]}]},{\\'name\\':{\\'zh_CN\\':\\'G2\\'},\\'rules\\':[]}]'}]}");
        assertEquals(List.of("规则分组“G1”的核算名单筛选第2行“业务项目”不允许为空。", "规则分组“G2”中，常用筛选不允许为空，请至少填写一行数据。"),
                texts(out));
        // A detail row with no groupcontent gets the single "rule group may not be empty" message.
        out = run("{}", "{'entity':'hsas_payrollscene','key':'save','option':{'isDetail':'true'},'rows':[{'id':1}]}");
        assertEquals(List.of("“规则分组”不允许为空，请至少维护一组规则。"), texts(out));
    }
}
