/*
 * Runs the import/export template save, enable, disable and delete through the host. Each test
 * checks the refusals and the stored defaulttemplate and enable flags. The rules keep one default
 * per scene and protect any template that is a scene default or a user's default.
 */
package kd.swc.hsas.opplugin.web.cntax.taxtemplate;

import static host.Run.all;
import static host.Run.indexed;
import static host.Run.run;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

/** The import/export template save, enable, disable and delete as the host runs them. */
class TaxTemplateOpsTest {
    /**
     * One field row mapping import field A to name; templates built without it have no field rows.
     */
    private static final String ROWS = ",'entryentity':[{'importfield':'A','field':'name'}]";
    /** T1 the default of scene pay, T2 the default of user 1, T3 neither. */
    private static final String IN_USE = "'hsas_taxtemplate':[" + template(1, "pay", "1", "1", "") + "," + template(2, "pay", "2", "1", "")
            + "," + template(3, "pay", "2", "1", "") + "],'hsas_usertaxdefaulttpl':[{'id':5,'user':{'id':1},'template':{'id':2}}]";

    /**
     * The more text is appended raw after enable, so it must start with a comma. A key it repeats,
     * such as templatetype for row 6, comes later in the text than the first one.
     */
    private static String template(int id, String scene, String isDefault, String enable, String more) {
        return "{'id':" + id + ",'number':'T" + id + "','templatetype':'1','scenetype':'1','scene':'" + scene + "','taxgroup':{'id':1},"
                + "'taxcategory':{'id':1},'defaulttemplate':'" + isDefault + "','enable':'" + enable + "'" + more + "}";
    }

    /**
     * Each stored template as its number, a space, then the defaulttemplate and enable digits run
     * together. For example, 'T2 21' means defaulttemplate '2' and enable '1'.
     */
    private static List<String> flags(JSONObject out) {
        return all(out, "hsas_taxtemplate").stream().map(r -> ((JSONObject) r).getString("number") + " "
                + ((JSONObject) r).getString("defaulttemplate") + ((JSONObject) r).getString("enable")).toList();
    }

    @Test
    void saveKeepsOneDefaultPerSceneAndChecksTheFieldRows() {
        JSONObject out = run("'hsas_taxtemplate':[" + template(1, "pay", "1", "1", ",'issyspreset':true") + "," + template(2, "pay", "1", "1", "")
                + "," + template(7, "tax", "1", "1", ROWS) + "]", "{'entity':'hsas_taxtemplate','key':'save','rows':["
                + template(3, "pay", "1", "1", ROWS) + "," + template(4, "bonus", "2", "1", ROWS) + "," + template(5, "bonus", "2", "1", "")
                + "," + template(6, "bonus", "2", "1", ",'templatetype':'2','entryentity':[{'isexport':true,'field':'name'}]")
                + "," + template(7, "tax", "2", "1", ROWS) + "]}");
        // Row 2 has no field rows, and row 3 is an export template whose single entry row fails
        // the export check. Row 4 tries to make T7, the only default for scene tax, non-default.
        assertEquals(List.of("2:请配置导入导出方案字段关系。", "3:第1行分录，导出到本地的字段不能为空。", "4:不允许将唯一的导入tax默认方案调整成非默认。"),
                indexed(out));
        // Saved rows follow the stored ones, and T5 and T6 are absent because they were refused.
        // T2 drops to '2' because T3 takes the pay default. T4 becomes default although sent as
        // '2', since scene bonus had no default. T7 keeps '1'.
        assertEquals(List.of("T1 10", "T2 21", "T7 11", "T3 11", "T4 11"), flags(out));
    }

    @Test
    void enableMakesTheTemplateDefaultWhereItsSceneHasNoneEnabled() {
        // T1 is the enabled pay default, T2 a disabled pay default and T3 a disabled non-default
        // tax template.
        JSONObject out = run("'hsas_taxtemplate':[" + template(1, "pay", "1", "1", "") + "," + template(2, "pay", "1", "0", "") + ","
                + template(3, "tax", "2", "0", "") + "]", "{'entity':'hsas_taxtemplate','key':'enable','ids':[2,3]}");
        // T2 keeps '1' and T1 drops to '2', so pay still has one default. T3 becomes default
        // because tax had no enabled template.
        assertEquals(List.of("T1 21", "T2 11", "T3 11"), flags(out));
    }

    @Test
    void disableRefusesDefaultAndUserDefaultTemplates() {
        JSONObject out = run(IN_USE, "{'entity':'hsas_taxtemplate','key':'disable','ids':[1,2,3]}");
        // T1 is refused as its scene's default and T2 as user 1's default in
        // hsas_usertaxdefaulttpl.
        assertEquals(List.of("0:默认方案不允许禁用。", "1:方案已使用，不允许禁用"), indexed(out));
        // Only T3 gets enable '0'.
        assertEquals(List.of("T1 11", "T2 21", "T3 20"), flags(out));
    }

    @Test
    void deleteRefusesDefaultAndUserDefaultTemplates() {
        JSONObject out = run(IN_USE, "{'entity':'hsas_taxtemplate','key':'delete','ids':[1,2,3]}");
        assertEquals(List.of("0:默认方案不允许删除。", "1:方案已使用，不允许删除"), indexed(out));
        // Only T3 is deleted; the other two keep their flags.
        assertEquals(List.of("T1 11", "T2 21"), flags(out));
    }
}
