/*
 * Seeds two salary items, one accumulator and one function. It then runs formula submit and an
 * import-style save, and checks the messages, the successful ids and the stored status and draft
 * flag.
 */
package kd.swc.hsas.opplugin.web.formula;

import static host.Run.all;
import static host.Run.result;
import static host.Run.run;
import static host.Run.stored;
import static host.Run.texts;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

/** The formula ops as the host runs them: a JSON input through the start's OperationServiceImpl. */
class FormulaOpsTest {
    /**
     * Item 501 has areatype "1" and no country, while item 502 has areatype "2" and country 9.
     * Every formula() row has areatype "1", so "[Local pay]" does not resolve. Only MAX is seeded
     * as a function, so MIN fails.
     */
    private static final String ITEMS = "'hsbs_salaryitem':[{'id':501,'name':'Base pay','uniquecode':'SI_S001','areatype':'1'},"
            + "{'id':502,'name':'Local pay','uniquecode':'SI_S002','areatype':'2','country':{'id':9}}],"
            + "'hsas_accumulator':[{'id':1,'name':'Base total','uniquecode':'AC_A01'}],"
            + "'hsbs_function':[{'id':80,'number':'MAX','name':'MAX','uniquecode':'FC_MAX'}]";

    /**
     * Builds a stored formula numbered "F" + id with areatype "1", usetype "0", item 501 and
     * isdraft false. Tests patch it with String.replace on exact substrings such as
     * "'1','usetype'", so changing this layout can make those replacements silently do nothing.
     */
    private static String formula(long id, String status, String exp) {
        return "{'id':" + id + ",'number':'F" + id + "','areatype':'1','usetype':'0','salaryitem':{'$entity':'hsbs_salaryitem','id':501},"
                + "'status':'" + status + "','isdraft':false,'originalexp':'" + exp + "'}";
    }

    private static String status(JSONObject out, long id) {
        return stored(out, "hsas_formula", id).getString("status");
    }

    @Test
    void submitParsesTheBodyAgainstTheItemsOfItsCountry() {
        // Formula 904 gets areatype "2" with no country. Body 902, "([Base pay] + 1", is 15
        // characters with an unclosed parenthesis, so the error points at character 16, just past
        // the end, with an empty excerpt “”.
        JSONObject out = run(ITEMS + ",'hsas_formula':[" + formula(900, "A", "MAX([Base pay] * 0.5, AC_A01) >= 100 && !(1 <> 2)") + ","
                + formula(901, "A", "[Local pay] + 1") + "," + formula(902, "A", "([Base pay] + 1") + ","
                + formula(903, "A", "MIN(1, 2)") + "," + formula(904, "A", "").replace("'1','usetype'", "'2','usetype'") + "]",
                "{'entity':'hsas_formula','key':'submit','ids':[900,901,902,903,904]}");
        // Formula 904's country message comes before the body messages of 901, 902 and 903.
        assertEquals(List.of("请正确填写国家/地区内容。", "公式中的“Local pay”不存在或不可用。", "公式语法错误：第16个字符附近“”。",
                "公式中的“MIN”不存在或不可用。"), texts(out));
        // Only 900 passes, so MAX, a bracketed item, the accumulator code and the operators >=,
        // &&, ! and <> all parse.
        assertEquals(List.of(900L), result(out).getJSONArray("successPkIds").toJavaList(Long.class));
        // Submit moves 900 from "A" to "B", while the refused 901 stays "A".
        assertEquals("B", status(out, 900));
        assertEquals("A", status(out, 901));
    }

    @Test
    void importSaveLocksStoredFieldsParsesSavedFormulasAndDraftsTheRest() {
        // With importtype overridenew, each row carrying an id and boid updates a stored one. 900
        // is stored as "B", 901 changes its number from F901 to X1, 902 uses the unknown
        // "[Nobody]", and 903 is stored as "C" and switches usetype from "0" to "3". The last row
        // has no id and is new.
        JSONObject out = run(ITEMS + ",'hsas_formula':[" + formula(900, "B", "1") + "," + formula(901, "A", "1") + ","
                + formula(902, "A", "1") + "," + formula(903, "C", "1") + "]",
                "{'entity':'hsas_formula','key':'save','option':{'importtype':'overridenew'},'rows':["
                + formula(900, "B", "2").replace("'id':900", "'id':900,'boid':900") + ","
                + formula(901, "A", "2").replace("'number':'F901'", "'number':'X1','boid':901") + ","
                + formula(902, "A", "[Nobody] + 1").replace("'id':902", "'id':902,'boid':902") + ","
                + formula(903, "C", "1").replace("'usetype':'0'", "'usetype':'3','boid':903") + ","
                + formula(0, "A", "[Base pay]").replace("'id':0,", "") + "]}");
        // There is one message per updated row, in the order 900, 901, 902, 903.
        assertEquals(List.of("“已提交”状态下的单据不允许修改。", "导入更新已有数据时，编码不允许修改。",
                "公式体未通过计算公式语法保存校验，请检查后重新导入，或直接在界面中编辑更新公式体。", "导入更新已有审核的数据时，公式用途不允许修改。"),
                texts(out));
        // The new row follows the four stored ones at index 4. Its number "F0" comes from
        // formula(0, ...), and it is stored as a draft although the input says isdraft false.
        JSONObject created = all(out, "hsas_formula").getJSONObject(4);
        assertEquals("F0", created.getString("number"));
        assertTrue(created.getBooleanValue("isdraft"));
    }
}
