/*
 * Runs the tax result delete and save through the host. Delete can also remove a result's unused
 * siblings and then promote another result to newest. Save refuses used results and formats entry
 * values by their field's datatype.
 */
package kd.swc.hsas.opplugin.web.cntax.taxresult;

import static host.Run.all;
import static host.Run.indexed;
import static host.Run.run;
import static host.Run.stored;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

/** The tax result save and delete as the host runs them. */
class TaxResultOpsTest {
    /**
     * Builds one result as JSON text. Every result shares tax unit, category and period 1, so
     * results differ only by employee and by the isnewest and usestatus flags.
     */
    private static String result(int id, int employee, String newest, String used) {
        return "{'id':" + id + ",'employee':{'id':" + employee + ",'$entity':'hsbs_employee'},'taxunit':{'id':1},'taxcategory':{'id':1},'belongperiod':{'id':1},"
                + "'isnewest':'" + newest + "','usestatus':'" + used + "'}";
    }

    @Test
    void deleteRemovesUnusedSiblingsAndPromotesTheNextNewest() {
        // Employee 9 has result 1 (newest, unused), result 2 (used) and result 3 (unused);
        // employee 8 has only result 4, which is used. The option asks delete to remove the other
        // unused results too.
        JSONObject out = run("'hsbs_employee':[{'id':8,'empnumber':'E8','name':'Kim'}],'hsas_taxresult':[" + result(1, 9, "1", "0") + "," + result(2, 9, "0", "1") + "," + result(3, 9, "0", "0")
                + "," + result(4, 8, "1", "1") + "]",
                "{'entity':'hsas_taxresult','key':'delete','ids':[1,4],'option':{'isDeleteOtherNoUseData':'1'}}");
        // Result 4 is used, so it is refused at index 1 with employee 8's empnumber and name.
        assertEquals(List.of("1:E8Kim：只能删除使用状态为“未使用”的数据。"), indexed(out));
        // Deleting 1 also removes its unused sibling 3. The used sibling 2 stays and becomes
        // newest, so 2 and 4 remain, both with isnewest '1'.
        assertEquals(List.of("2 1", "4 1"), all(out, "hsas_taxresult").stream()
                .map(r -> ((JSONObject) r).getString("id") + " " + ((JSONObject) r).getString("isnewest")).toList());
    }

    @Test
    void saveFormatsEntryValuesOfUnusedResults() {
        // An entry field of datatype amount; its name is quoted in the not-a-number message.
        String amount = "'trdtaxfield':{'id':5,'name':'Income','datatype':'amount'}";
        JSONObject out = run("'hsas_taxresult':[" + result(1, 9, "1", "1") + "," + result(2, 9, "0", "0") + "," + result(3, 8, "1", "0") + "]",
                "{'entity':'hsas_taxresult','key':'save','rows':[{'id':1,'usestatus':'1'},{'id':2,'entryentity':[{'value':'12.345'," + amount
                + "},{'value':'Lee','trdtaxfield':{'id':6,'datatype':'text'}}]},{'id':3,'entryentity':[{'value':'abc'," + amount + "}]}]}");
        // Row 0 targets a used result, and row 2 gives 'abc' for an amount.
        assertEquals(List.of("0:只能修改使用状态为“未使用”的数据。", "2:“Income”的值“abc”不是数值。"), indexed(out));
        // 12.345 is formatted to two decimals and the half is rounded up to 12.35. The text entry
        // 'Lee' is not checked.
        assertEquals("12.35", stored(out, "hsas_taxresult", 2).getJSONArray("entryentity").getJSONObject(0).getString("value"));
        // The refused save leaves result 1 as stored.
        assertEquals("1", stored(out, "hsas_taxresult", 1).getString("isnewest"));
    }
}
