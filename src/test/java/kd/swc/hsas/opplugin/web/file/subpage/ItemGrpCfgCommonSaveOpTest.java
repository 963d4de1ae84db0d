/*
 * Runs the item group config save through the host test runner against two item groups and three
 * salary files, one of which also has an older version row. It then checks each refused row's
 * messages and which item group each saved row keeps.
 */
package kd.swc.hsas.opplugin.web.file.subpage;

import static host.Run.all;
import static host.Run.indexed;
import static kd.swc.hsas.opplugin.SalaryFileTestData.file;
import static kd.swc.hsas.opplugin.SalaryFileTestData.ref;
import static kd.swc.hsas.opplugin.SalaryFileTestData.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

class ItemGrpCfgCommonSaveOpTest {
    /**
     * Builds one save row. When group is 0 the itemgrp key is left out entirely, so the row
     * reaches the save with no group. For example, cfg("1", 0, "2024-06-01", 1002) yields type,
     * bsed and salaryfile only.
     */
    private static String cfg(String type, long group, String bsed, long file) {
        return "{'type':'" + type + "'," + (group == 0 ? "" : "'itemgrp':" + ref(group, "hsas_itemgrp") + ",") + "'bsed':'" + bsed
                + "','salaryfile':" + ref(file, "hsas_salaryfile") + "}";
    }

    @Test
    void saveClearsGroupOfTypeZeroAndChecksGroupCountryAndFileDates() {
        // File 1003 has a current row with bsed 2024-05-01 and a version row 1101 (boid 1003, not
        // current, bsed 2024-02-01). The expected range for 1003 therefore starts at 2024-02-01.
        // Files 1001 and 1003 share the same third and fourth arguments, and 1002 differs in both.
        String data = "{'hsas_salaryfile':[" + file(1001, "SF001", 11, 51, "A", "") + "," + file(1002, "SF002", 12, 52, "B", "") + ","
                + file(1003, "SF003", 11, 51, "C", ",'bsed':'2024-05-01'") + ","
                + file(1101, "SF003", 11, 51, "C", ",'boid':1003,'iscurrentversion':'0','datastatus':'0','bsed':'2024-02-01'") + "],"
                + "'hsas_itemgrp':[{'id':7001,'name':'CN','firstbsed':'2024-01-01','areatype':'2','country':" + ref(81, "bd_country")
                + "},{'id':7002,'name':'SG','firstbsed':'2024-01-01','areatype':'2','country':" + ref(82, "bd_country") + "}]}";
        // The four rows are 0 to 3. Row 0 (group 7001, file 1003, 2024-02-15) and row 1 (type "0")
        // are expected to pass. Row 2 puts group 7002 and 2024-01-15 on file 1003. Row 3 has no
        // group and uses file 1002, the file given "B".
        JSONObject out = run(data, "{'entity':'hsas_itemgrpcfg','key':'save','rows':[" + cfg("1", 7001, "2024-02-15", 1003) + ","
                + cfg("0", 7001, "2024-04-01", 1001) + "," + cfg("1", 7002, "2024-01-15", 1003) + "," + cfg("1", 0, "2024-06-01", 1002) + "]}");
        // Each entry is "rowIndex:message". Rows 2 and 3 fail with two messages each, in the order
        // the runner reports them rather than sorted by row, so reordering the checks changes this
        // string.
        assertEquals("3:请填写“项目资格组”。|2:项目资格组上的国家/地区为“Singapore”，与您录入的薪资档案的发薪管理属地“China”不匹配。"
                + "|2:项目资格组的生效日期2024-01-15不允许超出薪资档案的生效日期范围“2024-02-01 - 2999-12-31”，请重新填写日期或更新薪资档案。"
                + "|3:该档案已提交，不能修改。", String.join("|", indexed(out)));
        // Only rows 0 and 1 are stored, so they sit at indexes 0 and 1 of the stored list.
        assertEquals(7001, all(out, "hsas_itemgrpcfg").getJSONObject(0).getJSONObject("itemgrp").getLongValue("id"));
        // Row 1 was sent with group 7001 and type "0", yet it is stored with no itemgrp.
        assertNull(all(out, "hsas_itemgrpcfg").getJSONObject(1).get("itemgrp"));
    }
}
