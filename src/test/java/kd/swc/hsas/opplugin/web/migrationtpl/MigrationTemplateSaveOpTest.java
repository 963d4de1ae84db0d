/*
 * Seeds a salary item, a fetch item, data types and two fixed fields. It saves four migration
 * templates and checks the messages and how the one stored template's entries are resolved, then
 * checks that unaudit refuses a template an import task uses.
 */
package kd.swc.hsas.opplugin.web.migrationtpl;

import static host.Run.all;
import static host.Run.run;
import static host.Run.texts;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

/** The migration template ops as the host runs them: a JSON input through the start's OperationServiceImpl. */
class MigrationTemplateSaveOpTest {
    /**
     * Fixed field values such as ',1,2,3,' are comma-wrapped code lists. empnumber applies to
     * scenes 1 to 3 and is required in all of them. period applies to 2 and 3 and is required only
     * in 2. Fetch item F01 points at data type 1040, which is not among the seeded data types.
     */
    private static final String DATA = "'hsbs_salaryitem':[{'id':501,'number':'S001','datatype':{'id':1020}}],"
            + "'hsbs_fetchitem':[{'id':601,'number':'F01','datatype':{'id':1040}}],'hsbs_datatype':[{'id':1020},{'id':1010}],"
            + "'hsas_fixedfield':[{'id':701,'number':'empnumber','datatype':{'id':1010},'applicablescene':',1,2,3,','defaultmustinput':',1,2,3,'},"
            + "{'id':702,'number':'period','applicablescene':',2,3,','defaultmustinput':',2,'}]";

    /**
     * Builds one entry. The messages tie itemtype "0" to fixed fields, "1" to salary items, "2" to
     * support items and "4" to fetch items.
     */
    private static String entry(int seq, String type, String number, String more) {
        return "{'seq':" + seq + ",'itemtype':'" + type + "','itemnumber':'" + number + "'" + more + "}";
    }

    @Test
    void saveResolvesTheEntriesSetsColumnsAndRejectsFaultyMappings() {
        // Template 10 alone is valid. 11 sets ismultimeoneperiod with writetasktype "0" and lists
        // S001 twice. 12 has no org. 13 marks empnumber as not required and uses F01 and the
        // unknown X9.
        JSONObject out = run(DATA, "{'entity':'hsas_migrationtpl','key':'save','rows':["
                + "{'id':10,'org':{'id':1},'writetasktype':'0','templatedesc':'x','hsas_migrationtplent':["
                + entry(1, "0", "empnumber", ",'mustinput':'1'") + "," + entry(2, "1", "S001", "") + "]},"
                + "{'id':11,'org':{'id':1},'writetasktype':'0','ismultimeoneperiod':true,'hsas_migrationtplent':["
                + entry(1, "1", "S001", "") + "," + entry(2, "1", "S001", "") + "]},"
                + "{'id':12,'writetasktype':'1','hsas_migrationtplent':[" + entry(1, "0", "period", "") + "]},"
                + "{'id':13,'org':{'id':1},'writetasktype':'1','hsas_migrationtplent':[" + entry(1, "0", "empnumber", ",'mustinput':'0'") + ","
                + entry(2, "4", "F01", "") + "," + entry(3, "2", "X9", "") + "]}]}");
        assertEquals(List.of("写入薪资核算任务类型为常规/追加薪资核算时，一期多次值不能填是。\n", "分录第2行“薪酬项目”中该“S001”重复导入。\n",
                "empnumber字段未填写，请在分录新增必录的固定字段配置。\n", "请新增映射关系配置。\n", "请先选择算发薪管理组织。\n",
                "分录第1行“固定字段”empnumber字段为默认必录字段，不支持配置为非必填。\n", "分录第2行不支持维护数据类型为长整型的取数项目。\n",
                "分录第3行“支持项目”中该“X9”无对应项目。\n"), texts(out));
        // Only template 10 is stored.
        JSONArray saved = all(out, "hsas_migrationtpl");
        assertEquals(1, saved.size());
        assertEquals(3, saved.getJSONObject(0).getIntValue("startline"));
        JSONArray entries = saved.getJSONObject(0).getJSONArray("hsas_migrationtplent");
        // Match columns are lettered in entry order: the first entry gets A and the second gets B.
        assertEquals("A", entries.getJSONObject(0).getString("matchcolumn"));
        assertEquals("B", entries.getJSONObject(1).getString("matchcolumn"));
        // The fixed field entry resolves to itemid 701. The salary item entry resolves to item 501
        // and copies that item's data type 1020.
        assertEquals(701L, entries.getJSONObject(0).getLongValue("itemid"));
        assertEquals(501L, entries.getJSONObject(1).getJSONObject("salaryitem").getLongValue("id"));
        assertEquals(1020L, entries.getJSONObject(1).getJSONObject("datatype").getLongValue("id"));
    }

    @Test
    void unauditKeepsTemplatesThatAnImportTaskUses() {
        // Template 1 is used by import task 5 and stays "C". Template 2 is unaudited to "A".
        JSONObject out = run("'hsas_migrationtpl':[{'id':1,'status':'C'},{'id':2,'status':'C'}],'hsas_importtask':[{'id':5,'migrationtpl':{'id':1}}]",
                "{'entity':'hsas_migrationtpl','key':'unaudit','ids':[1,2]}");
        assertEquals(List.of("模板已被迁移任务引用，不允许反审核。\n"), texts(out));
        JSONArray saved = all(out, "hsas_migrationtpl");
        assertEquals("C", saved.getJSONObject(0).getString("status"));
        assertEquals("A", saved.getJSONObject(1).getString("status"));
    }
}
