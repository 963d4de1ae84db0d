/*
 * Runs base data operations end to end and checks what the host returns and stores. Each test
 * builds a data set of stored records and an operation request as single-quoted JSON text, and
 * passes both to run. It then reads the indexed messages, the operation result and the stored rows
 * back through the host helpers. ITEMS holds the shared data types, salary items and formula, and
 * item and row build the objects spliced into it and into the requests. Prompt tests loop: they
 * take the interaction from the result, answer it in its returned option under the sponsor's key,
 * and run the same request again.
 */
package kd.swc.hsas.opplugin.web.basedata;

import static host.Run.all;
import static host.Run.indexed;
import static host.Run.result;
import static host.Run.run;
import static host.Run.stored;
import static host.Run.success;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

/** The base data ops as the host runs them: a JSON input through the start's OperationServiceImpl. */
public class BaseDataOpsTest {
    /** Salary items 11 (pre-tax amount), 12 (after-tax amount), 13 (pre-tax number) and formula 21 for item 11 using 11 and 13. */
    public static final String ITEMS = "'hsbs_datatype':[{'id':1020,'number':'1020_S','showtype':'amount'},{'id':1010,'number':'1010_S'}],"
            + "'hsbs_salaryitem':[" + item(11, "SI001", "0", 1020) + "," + item(12, "SI002", "1", 1020) + "," + item(13, "SI003", "0", 1010) + "],"
            + "'hsas_formula':[{'id':21,'name':'F base','uniquecodeexp':'SI001 = SI003 * 100','status':'C','enable':'1','areatype':'1',"
            + "'salaryitem':{'id':11,'$entity':'hsbs_salaryitem'},'firstbsed':'2024-01-01'}]";
    /**
     * Entry rows in the order 11, 13, 12, so both pre-tax items (calblock "0") come before the
     * after-tax item 12 (calblock "1"). Item 11 uses datasource "1" and links formula 21, whose
     * expression reads items 11 and 13, and both are present. The second test's R3 and R4 each
     * break one of these conditions.
     */
    public static final String GOOD_ROWS = "[" + row(11, "1", ",'formula':{'id':21,'$entity':'hsas_formula'}") + "," + row(13, "4", "") + ","
            + row(12, "4", "") + "]";

    /**
     * Sets both number and uniquecode to code and the name to "Item " + code, which is the form
     * the messages quote (for example "Item SI003"). datatype is an hsbs_datatype id; in ITEMS
     * only 1020 has showtype amount, so item 13 (1010) is not an amount item.
     */
    public static String item(int id, String code, String calblock, int datatype) {
        return "{'id':" + id + ",'number':'" + code + "','name':'Item " + code + "','uniquecode':'" + code + "','areatype':'1',"
                + "'calblock':'" + calblock + "','taxtag':'0','datatype':{'id':" + datatype + ",'$entity':'hsbs_datatype'},'enable':'1','status':'C'}";
    }

    /**
     * more is appended as raw text after datasource, so it must be empty or begin with a comma.
     * isconvert is always "1" unless more adds its own.
     */
    public static String row(int salaryItem, String dataSource, String more) {
        return "{'salaryitem':{'id':" + salaryItem + ",'$entity':'hsbs_salaryitem'},'isconvert':'1','datasource':'" + dataSource + "'" + more + "}";
    }

    /**
     * Seeds stored rule 1 with areatype "2", a country and status "A", and three enabled-or-not
     * tax categories (33 has enable "0").
     */
    @Test
    void calRuleSaveKeepsStoredCountryFillsTaxCategoriesAndRejectsNonAmountPayout() {
        // Three save rows: R1 updates stored rule 1, R2 is new with trdtaxcalmethod "2" and both
        // total and net salary set, and R3 marks item 13 (a non-amount item) as payout.
        JSONObject out = run(ITEMS + ",'hsbs_taxcategory':[{'id':31,'enable':'1','status':'C'},{'id':32,'enable':'1','status':'C'},"
                + "{'id':33,'enable':'0','status':'C'}],'hsas_calrule':[{'id':1,'number':'R1','areatype':'2','country':{'id':1000001},'status':'A'}]",
                "{'entity':'hsas_calrule','key':'save','rows':["
                + "{'id':1,'number':'R1','areatype':'1','opentaxcal':'0','istrdtaxcal':true,'aftercaltype':'1','bsed':'2024-02-01',"
                + "'calruleitementry':" + GOOD_ROWS + "},"
                + "{'number':'R2','areatype':'2','country':{'id':1000001},'opentaxcal':'2','istrdtaxcal':true,'trdtaxcalmethod':'2',"
                + "'aftercaltype':'1','bsed':'2024-02-01','totalsalary':{'id':11,'$entity':'hsbs_salaryitem'},'netsalary':{'id':12,'$entity':'hsbs_salaryitem'},"
                + "'calruleitementry':" + GOOD_ROWS + "},"
                + "{'number':'R3','areatype':'1','opentaxcal':'0','aftercaltype':'1','bsed':'2024-02-01','calruleitementry':[" + row(11, "4", "") + ","
                + row(13, "4", ",'ispayoutitem':true") + "," + row(12, "4", "") + "]}]}");
        // Each entry reads "row index:message"; index 2 is R3, the only row refused.
        assertEquals(List.of("2:第2行分录。只能将数据类型为“金额”的薪酬项目设置为实发项目。"), indexed(out));
        // The stored rule keeps areatype "2" and its country, although the request sent areatype
        // "1" and no country. It also ends with istrdtaxcal false, although the request sent true.
        JSONObject kept = stored(out, "hsas_calrule", 1);
        assertEquals("2", kept.getString("areatype"));
        assertEquals(1000001L, kept.getJSONObject("country").getLongValue("id"));
        assertEquals("0", kept.getString("opentaxcal"));
        assertFalse(kept.getBooleanValue("istrdtaxcal"));
        // successPkIds lists rule 1 first, so index 1 is the id the host gave the new R2.
        JSONObject created = stored(out, "hsas_calrule", result(out).getJSONArray("successPkIds").getLongValue(1));
        JSONArray categories = created.getJSONArray("trdtaxcalcategories");
        // Only the enabled categories 31 and 32 are filled in; 33, with enable "0", is left out,
        // so entry 1 is 32.
        assertEquals(2, categories.size());
        assertEquals(32, categories.getJSONObject(1).getJSONObject("fbasedataid").getIntValue("id"));
        // Rule 1 and the new R2 are stored, and the refused R3 is not.
        assertEquals(2, all(out, "hsas_calrule").size());
    }

    @Test
    void calRuleSaveChecksTaxBlocksCountryAndTaxServiceAndFormulaItems() {
        // R1 has only the pre-tax item 11, R2 turns tax service on ("2") with no country, R3 lacks
        // item 13 that formula 21 reads, and R4 lists the after-tax item 12 first.
        JSONObject out = run(ITEMS, "{'entity':'hsas_calrule','key':'save','rows':["
                + "{'number':'R1','areatype':'1','opentaxcal':'0','aftercaltype':'1','calruleitementry':[" + row(11, "4", "") + "]},"
                + "{'number':'R2','areatype':'1','opentaxcal':'2','aftercaltype':'2','calruleitementry':" + GOOD_ROWS + "},"
                + "{'number':'R3','areatype':'1','opentaxcal':'0','aftercaltype':'2','calruleitementry':[" + row(11, "1",
                        ",'formula':{'id':21,'$entity':'hsas_formula'}") + "]},"
                + "{'number':'R4','areatype':'1','opentaxcal':'0','aftercaltype':'2','calruleitementry':[" + row(12, "1",
                        ",'formula':{'id':21,'$entity':'hsas_formula'}") + "," + row(11, "4", "") + "," + row(13, "4", "") + "]}]}");
        // The messages come grouped by check, not by row: formula coverage (row 2), then country
        // (row 1), then calculation order (row 3), then the need for both blocks (row 0).
        assertEquals(List.of("2:F base：计算公式使用的薪酬项目未全部添加，缺少Item SI003。",
                "1:“国家/地区”字段值不为“中国”时，“中国个税服务”字段值不能为“启用”。",
                "3:第1行，薪酬项目计算区段为税后，计算顺序不可排列在税前项目之前。",
                "0:分录中需同时存在计算区段为“税前”和“税后”的薪酬项目。"), indexed(out));
        // Every row fails a check, so no id succeeds.
        assertEquals(0, result(out).getJSONArray("successPkIds").size());
    }

    @Test
    void calRuleImportChecksAmountTypesAndResultCover() {
        // The template takes the rule number and optional extra fields, which must end with a
        // comma, and leaves the entry array open for the rows that follow.
        String rule = "{'number':'%s','areatype':'1','opentaxcal':'0','aftercaltype':'2','bsed':'2024-02-01',%s'calruleitementry':[";
        // R1 puts item 13 in totalsalary; R2 uses datasource "6" with tax service off; R3 has
        // datasource "4" with allowresultcover "0"; R4 adds an entry with no salary item.
        JSONObject out = run(ITEMS, "{'entity':'hsas_calrule','key':'save','option':{'importtype':'new'},'rows':["
                + String.format(rule, "R1", "'totalsalary':{'id':13,'$entity':'hsbs_salaryitem'},") + row(11, "4", ",'allowresultcover':'1'")
                + "," + row(13, "4", ",'allowresultcover':'1'") + "]}," + String.format(rule, "R2", "") + row(11, "6", "") + "]},"
                + String.format(rule, "R3", "") + row(11, "4", ",'allowresultcover':'0'") + "]}," + String.format(rule, "R4", "")
                + row(11, "4", ",'allowresultcover':'1'") + ",{'datasource':'4','allowresultcover':'1'}]}]}");
        // Row 1 fails on datasource "6", row 0 fails because totalsalary is not an amount item,
        // and row 2 fails because datasource "4" needs allowresultcover.
        assertEquals(List.of("1:第1行Item SI001，当“中国个税服务”字段值为“不启用”时，薪酬项目“数据来源”字段值只能为“计算公式”、“业务项目”、“定调薪项目”及“结果覆盖”。",
                "0:R1： “总薪资”维护的薪酬项目必须为金额类型。", "2:薪酬项目“SI001”的数据来源是结果覆盖，必须允许结果覆盖。"), indexed(out));
        // R4 is saved despite its entry having no salaryitem, and it is the only calrule stored.
        assertEquals("R4", all(out, "hsas_calrule").getJSONObject(0).getString("number"));
    }

    @Test
    void calRuleAuditAsksToConfirmThenAuditsOnYesAndCancelsOnNo() {
        // Rule 2 has a single entry with datasource "4" and isconvert "2"; on audit this produces
        // both conversion-rule messages at index 1.
        String data = ITEMS + ",'hsas_calrule':[{'id':1,'number':'R1','areatype':'1','status':'B','calruleitementry':" + GOOD_ROWS + "},"
                + "{'id':2,'number':'R2','areatype':'1','status':'B','calruleitementry':[" + row(13, "4", ",'isconvert':'2'") + "]}]";
        // The option object is left open, so each run closes it with "}}" or appends the answer
        // clause.
        String ask = "{'entity':'hsas_calrule','key':'audit','ids':[1,2],'option':{'confirmMsg':'Audit anyway?'";
        // With no answer given, the audit only asks: the result carries a confirm dialog showing
        // confirmMsg, and rule 1 stays "B".
        JSONObject out = run(data, ask + "}}");
        assertEquals("hsbp_confirmdlg", result(out).getJSONObject("interaction").getString("formId"));
        assertEquals("Audit anyway?", result(out).getJSONObject("interaction").getJSONObject("parameters").getString("message"));
        assertEquals("B", stored(out, "hsas_calrule", 1).getString("status"));
        // The answer is keyed by CalRuleAuditOp as the sponsor, and %s takes "Yes" or "No".
        String answer = ",'interactionconfirmresult':{'kd.swc.hsas.opplugin.web.basedata.CalRuleAuditOp':'%s'}}}";
        out = run(data, ask + String.format(answer, "No"));
        // "No" cancels the whole operation and audits nothing.
        assertFalse(success(out));
        assertEquals("B", stored(out, "hsas_calrule", 1).getString("status"));
        out = run(data, ask + String.format(answer, "Yes"));
        // After "Yes", rule 1 is audited to "C", while rule 2 fails both entry checks and stays
        // "B".
        assertEquals(List.of("1:第1行分录，只有数据来源为计算公式时，分段折算策略才能设置为启用折算规则。",
                "1:第1行分录，分段折算策略设置为启用折算规则，分段折算规则不能为空。"), indexed(out));
        assertEquals("C", stored(out, "hsas_calrule", 1).getString("status"));
        assertEquals("B", stored(out, "hsas_calrule", 2).getString("status"));
    }

    @Test
    void calRuleSaveAsksEachPromptOnceCarryingTheAnswersInTheOption() {
        String data = ITEMS;
        String operate = "{'entity':'hsas_calrule','key':'save','rows':[{'number':'R1','areatype':'1','opentaxcal':'0','aftercaltype':'2',"
                + "'calruleitementry':" + GOOD_ROWS + "}],'option':%s}";
        // JSONObject.toString writes double-quoted JSON, which run accepts alongside the
        // single-quoted template.
        JSONObject option = JSON.parseObject("{'confirmNoPayItem':'No tax item. Go on?','confirmMsg':'Unset items. Go on?'}".replace('\'', '"'));
        List<String> asked = new ArrayList<>();
        JSONObject out = run(data, String.format(operate, option));
        // The loop stops after three rounds at most, so a host that kept asking would fail the
        // assertion on asked rather than loop forever.
        for (int i = 0; i < 3 && result(out).containsKey("interaction"); i++) {
            JSONObject interaction = result(out).getJSONObject("interaction");
            asked.add(interaction.getJSONObject("parameters").getString("message"));
            // The returned option carries the earlier answers, so each rerun adds the new answer
            // on top of them.
            option = interaction.getJSONObject("option");
            option.put("interactionconfirmresult", "{\"" + interaction.getString("sponsor") + "\":\"Yes\"}");
            // Double quotes become single quotes to match the template. The escaped quotes inside
            // the answer string become escaped single quotes, so the nested answer survives the
            // swap.
            out = run(data, String.format(operate, option.toJSONString().replace('"', '\'')));
        }
        // Each prompt is asked once and in this order. The save sends no
        // confirmTotalSalNoFormulaMsg here, so only two prompts appear.
        assertEquals(List.of("No tax item. Go on?", "Unset items. Go on?"), asked);
        assertTrue(success(out), out.toJSONString());
        assertEquals("R1", all(out, "hsas_calrule").getJSONObject(0).getString("number"));
    }

    @Test
    void calRuleSaveAndAuditAskThreePromptsOnceAndStopAtTheFirstNo() {
        // Stored rule 1 is targeted by id, so save and audit run on the same stored record.
        String data = ITEMS + ",'hsas_calrule':[{'id':1,'number':'R1','areatype':'1','status':'B','opentaxcal':'0','aftercaltype':'2',"
                + "'calruleitementry':" + GOOD_ROWS + "}]";
        for (String key : List.of("save", "audit")) {
            for (String first : List.of("Yes", "No")) {
                String operate = "{'entity':'hsas_calrule','key':'" + key + "','ids':[1],'option':";
                JSONObject out = run(data, operate + "{'confirmNoPayItem':'A?','confirmMsg':'B?','confirmTotalSalNoFormulaMsg':'C?'}}");
                List<String> asked = new ArrayList<>();
                for (int i = 0; i < 3 && result(out).containsKey("interaction"); i++) {
                    JSONObject interaction = result(out).getJSONObject("interaction");
                    asked.add(interaction.getJSONObject("parameters").getString("message"));
                    JSONObject option = interaction.getJSONObject("option");
                    // Only the first answer varies; every later prompt is answered "Yes".
                    option.put("interactionconfirmresult", "{\"" + interaction.getString("sponsor") + "\":\"" + (i == 0 ? first : "Yes") + "\"}");
                    out = run(data, operate + option.toJSONString().replace('"', '\'') + "}");
                }
                // Yes leads to all three prompts, each asked once; No stops after the first
                // prompt, and the operation fails.
                assertEquals(first.equals("Yes") ? List.of("A?", "B?", "C?") : List.of("A?"), asked, key);
                assertEquals(first.equals("Yes"), success(out), key + " " + first);
            }
        }
    }

    @Test
    void calItemGroupSaveRejectsRepeatedItemsAndEmptyEntries() {
        // G2 repeats item 11, and G3 has no entryentity at all.
        JSONObject out = run(ITEMS, "{'entity':'hsas_calitemgroup','key':'save','rows':[{'number':'G1','entryentity':" + GOOD_ROWS + "},"
                + "{'number':'G2','entryentity':[" + row(11, "4", "") + "," + row(11, "4", "") + "]},{'number':'G3'}]}");
        assertEquals(List.of("1:第2行分录，薪酬项目与第1行分录的薪酬项目重复。", "2:请填写“薪酬项目构成及计算公式”。"), indexed(out));
        assertEquals("G1", all(out, "hsas_calitemgroup").getJSONObject(0).getString("number"));
    }

    @Test
    void paySalAccountConfigSaveChecksPayRows() {
        // Both rows pay item 12 and differ only in opbankpurpose, "1" and "2".
        String rows = "[{'opsalaryitem':{'id':12},'oppaymentway':'1','oppayscale':70,'opbankpurpose':'1'},"
                + "{'opsalaryitem':{'id':12},'oppaymentway':'2','oppayamount':500,'opbankpurpose':'2'}]";
        // For C2 the replacements set the ratio to 120 (over 100) and the amount to 0. They also
        // turn the last row's purpose to "1", so its item and purpose duplicate row 1.
        JSONObject out = run("", "{'entity':'hsas_paysalaccountconfig','key':'save','rows':[{'number':'C1','opentryentity':" + rows + "},"
                + "{'number':'C2','opentryentity':" + rows.replace("70", "120").replace("500", "0").replace("'2'}]", "'1'}]") + "}]}");
        // All three messages belong to C2 at index 1, so each row check runs without stopping at
        // the first failure.
        assertEquals(List.of("1:第1行，发放方式为按比例时，发放比例须大于0且不大于100。", "1:第2行，发放方式为按金额时，发放金额须大于0。",
                "1:第2行与第1行的薪资项目和银行发薪用途重复。"), indexed(out));
        assertEquals(1, all(out, "hsas_paysalaccountconfig").size());
    }

    @Test
    void paySalAccountSpecialRuleSaveNeedsASalaryItem() {
        JSONObject out = run("", "{'entity':'hsas_paysalaccountspecialrule','key':'save','rows':["
                + "{'number':'S1','opentryentity':[{'opsalaryitem':{'id':12},'oppaymentway':'2','oppayamount':300}]},"
                + "{'number':'S2','opentryentity':[{'oppaymentway':'2','oppayamount':300}]}]}");
        // S2's row has no opsalaryitem; S1 is the only one stored.
        assertEquals(List.of("1:第1行，请填写薪资项目。"), indexed(out));
        assertEquals("S1", all(out, "hsas_paysalaccountspecialrule").getJSONObject(0).getString("number"));
    }

    @Test
    void paySalAccountConfigListDisableSkipsDisabled() {
        // Config 2 is already disabled ("0").
        JSONObject out = run("'hsas_paysalaccountconfig':[{'id':1,'enable':'1'},{'id':2,'enable':'0'}]",
                "{'entity':'hsas_paysalaccountconfig','key':'disable','ids':[1,2]}");
        // Only the already-disabled row 2 is reported, and row 1 becomes "0".
        assertEquals(List.of("1:数据已禁用，无需重复禁用。"), indexed(out));
        assertEquals("0", stored(out, "hsas_paysalaccountconfig", 1).getString("enable"));
    }

    @Test
    void payrollGroupAuditUpdatesItsMappingAndAddsVersionMappings() {
        // Group 3 is a version of group 2, whose current record points back to it through sourcevid.
        JSONObject out = run("'hsas_payrollgrp':[{'id':1,'boid':1,'sourcevid':500,'costadaption':{'id':71},'hrorg':{'id':81}},"
                + "{'id':2,'boid':2,'sourcevid':3,'iscurrentversion':'1'},{'id':3,'boid':2,'costadaption':{'id':72},'hrorg':{'id':82}}],"
                + "'pcs_costadaptionmap':[{'id':91,'mapobj':{'id':1010},'source':1,'status':'B','costadaption':{'id':70},'hrorg':{'id':80}}]",
                "{'entity':'hsas_payrollgrp','key':'audit','ids':[1,3]}");
        assertTrue(success(out), out.toJSONString());
        // One mapping is updated and three are added. Each audited group maps under its own id: 1
        // updates mapping 91 from "B"/70, and 3 is new. Group 1's sourcevid 500 and group 3's
        // current record 2 get added mappings with the same cost adaption.
        JSONArray maps = all(out, "pcs_costadaptionmap");
        assertEquals(4, maps.size());
        // The third part reads costadaption as a bare id (71 or 72), not as an object.
        assertEquals(List.of("1 C 71", "3 C 72", "500 C 71", "2 C 72"), maps.stream().map(m -> ((JSONObject) m).getString("source") + " "
                + ((JSONObject) m).getString("status") + " " + ((JSONObject) m).getString("costadaption")).toList());
    }
}
