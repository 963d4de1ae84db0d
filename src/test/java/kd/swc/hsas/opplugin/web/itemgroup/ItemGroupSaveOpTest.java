/*
 * Saves three item groups without any seed data and checks which are refused and which is stored.
 */
package kd.swc.hsas.opplugin.web.itemgroup;

import static host.Run.all;
import static host.Run.indexed;
import static host.Run.run;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

/** The item group save as the host runs it. */
class ItemGroupSaveOpTest {

    @Test
    void saveNeedsItemsOrTypesWithoutRepeats() {
        // G1 has two items and one type. G2 repeats type 7. G3 has neither items nor types.
        JSONObject out = run("", "{'entity':'hsas_itemgroup','key':'save','rows':[{'number':'G1','slitementry':[{'salaryitem':{'id':11}},"
                + "{'salaryitem':{'id':12}}],'slitemtypeentry':[{'salaryitemtype':{'id':7}}]},{'number':'G2','slitemtypeentry':["
                + "{'salaryitemtype':{'id':7}},{'salaryitemtype':{'id':7}}]},{'number':'G3'}]}");
        assertEquals(List.of("1:薪酬项目类型第2行与第1行重复。", "2:请至少填写一个薪酬项目或薪酬项目类型。"), indexed(out));
        // Only G1 passes, so it is the first and only stored row.
        assertEquals("G1", all(out, "hsas_itemgroup").getJSONObject(0).getString("number"));
    }
}
