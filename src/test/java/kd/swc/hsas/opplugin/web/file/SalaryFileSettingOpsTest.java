/*
 * Runs ops on tables tied to the salary file through the SalaryFileTestData run: extension field
 * enable and disable, calc style save, pay setting save and import, and department employee save.
 * Each test checks the joined indexed messages and the stored rows. The pay setting rows are built
 * from the entry and paySetting JSON builders.
 */
package kd.swc.hsas.opplugin.web.file;

import static host.Run.all;
import static host.Run.indexed;
import static host.Run.stored;
import static host.Run.success;
import static kd.swc.hsas.opplugin.SalaryFileTestData.file;
import static kd.swc.hsas.opplugin.SalaryFileTestData.ref;
import static kd.swc.hsas.opplugin.SalaryFileTestData.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

/** Ops on the salary file's settings: extension fields, calculation styles, pay settings, department employees. */
class SalaryFileSettingOpsTest {
    /**
     * Files 1001 and 1003 are at C, and 1002 is at B.
     */
    private static final String FILES = "'hsas_salaryfile':[" + file(1001, "SF001", 11, 51, "C", "") + ","
            + file(1002, "SF002", 12, 52, "B", "") + "," + file(1003, "SF003", 11, 51, "C", "") + "]";

    /**
     * One entry paying by rate 100 through subject 6001, pay type 6101 and bank card 6201. The
     * more text is appended raw, so a key it repeats, such as payrate, comes later in the text.
     * The over-100 refusal shows that the later payrate is the one counted.
     */
    private static String entry(String more) {
        return "{'paymentway':'0','payrate':100,'payamount':0,'salaryitemmark':'1','salaryitem':{'id':6501},'paysubject':"
                + ref(6001, "hsbs_paysubject") + ",'paytype':" + ref(6101, "hsbs_paytype") + ",'perbankcard':"
                + ref(6201, "hsbs_perbankcard") + more + "}";
    }

    /**
     * A pay setting for one file with the given entries.
     */
    private static String paySetting(long file, String entries) {
        return "{'salaryfile':" + ref(file, "hsas_salaryfile") + ",'entryentity':[" + entries + "]}";
    }

    /**
     * Both extension fields start disabled.
     */
    private static final String EXT_FIELDS = "{'hsas_salaryfileextfield':[{'id':5001,'number':'X1','enable':'0'},"
            + "{'id':5002,'number':'X2','enable':'0'}]}";

    @Test
    void extFieldEnableSetsTheFlag() {
        JSONObject out = run(EXT_FIELDS, "{'entity':'hsas_salaryfileextfield','key':'enable','ids':[5001,5002]}");
        // Both ids are enabled, and 5002 is checked.
        assertEquals("1", stored(out, "hsas_salaryfileextfield", 5002).getString("enable"));
    }

    @Test
    void extFieldDisableClearsTheFlag() {
        // The replace turns both enable flags to '1'; only 5001 is disabled.
        JSONObject out = run(EXT_FIELDS.replace("'0'", "'1'"), "{'entity':'hsas_salaryfileextfield','key':'disable','ids':[5001]}");
        assertEquals("0", stored(out, "hsas_salaryfileextfield", 5001).getString("enable"));
        assertEquals("1", stored(out, "hsas_salaryfileextfield", 5002).getString("enable"));
    }

    @Test
    void calcStyleSaveRejectsMissingCountryAndTakenNumber() {
        // Row 0 has countrytype '0' and country 82, row 1 has countrytype '0' and no country, and
        // row 2 uses number S1.
        JSONObject out = run("{}", "{'entity':'hsas_salarycalcstyle','key':'save','rows':[{'number':'S2','countrytype':'0','country':"
                + ref(82, "bd_country") + "},{'number':'S3','countrytype':'0'},{'number':'S1','countrytype':'1'}]}");
        // S1 is reported as taken although this test's data holds no calc style.
        assertEquals("1:国家/地区类型为指定国家/地区时，请填写“国家/地区”。|2:编码“S1”已存在，请修改。", String.join("|", indexed(out)));
        // S2 is stored at position 1, after one existing row.
        assertEquals("S2", all(out, "hsas_salarycalcstyle").getJSONObject(1).getString("number"));
    }

    @Test
    void paySettingSaveCopiesManualFlagAndRejectsDuplicateAndOverAllocatedSettings() {
        // File 1003 already has current pay setting 2001.
        String data = "{" + FILES + ",'hsas_paysetting':[{'id':2001,'boid':2001,'iscurrentversion':'1','salaryfile':"
                + ref(1003, "hsas_salaryfile") + "}]}";
        // The option sets ismanuallymodify. Row 0 is for 1001, row 1 for 1003, and row 2 gives
        // 1002 two entries.
        JSONObject out = run(data, "{'entity':'hsas_paysetting','key':'save','option':{'ismanuallymodify':'true'},'rows':["
                + paySetting(1001, entry("")) + "," + paySetting(1003, entry("")) + ","
                + paySetting(1002, entry(",'payrate':80") + "," + entry(",'payrate':40")) + "]}");
        // Row 1 duplicates 1003's existing setting. Row 2's rates of 80 and 40 add up to 120,
        // which is over 100.
        assertEquals("1:薪资发放设置已存在，新增失败，请刷新页面。|2:发放比例合计不能超过100%。", String.join("|", indexed(out)));
        // Position 1 is row 0's new setting, after 2001.
        JSONObject saved = all(out, "hsas_paysetting").getJSONObject(1);
        // The option value is copied as the string 'true'.
        assertEquals("true", saved.getString("ismanuallymodify"));
        assertNull(saved.get("payrule"));
    }

    @Test
    void paySettingImportChecksStatusSubjectPayTypeAndPayoutItem() {
        String data = "{" + FILES + "}";
        // Import type new; row 2 swaps in subject 6002, pay type 6102 and item 6502.
        JSONObject out = run(data, "{'entity':'hsas_paysetting','key':'save','option':{'importtype':'new'},'rows':["
                + paySetting(1001, entry("")) + "," + paySetting(1002, entry("")) + "," + paySetting(1003, entry(",'paysubject':"
                + ref(6002, "hsbs_paysubject") + ",'paytype':" + ref(6102, "hsbs_paytype") + ",'salaryitem':{'id':6502}")) + "]}");
        // Row 1 targets the submitted 1002. Row 2 gets three messages: the subject is not found or
        // filtered out, a bank card is given for a pay type that needs none, and the item is not
        // marked for payout in the group's calculation rules.
        assertEquals("1:该档案已提交，不能修改。|2:基础资料(支付主体)数据不存在或者不符合字段筛选条件：“PS2”。"
                + "|2:支付形式类别不为“银行转账”或“电汇”，无需填写银行账号，请调整。"
                + "|2:只可填写档案所属薪资核算组中，计算规则所有版本中标记为“实发”的薪酬项目。", String.join("|", indexed(out)));
        // Only row 0 is stored.
        assertEquals(1, all(out, "hsas_paysetting").size());
    }

    @Test
    void depEmpSaveStoresRecords() {
        JSONObject out = run("{}", "{'entity':'hsas_salaryfiledememp','key':'save','rows':[{'number':'D1'},{'number':'D2'}]}");
        assertTrue(success(out));
        // Both rows are stored, since department employee save checks nothing here.
        assertEquals(2, all(out, "hsas_salaryfiledememp").size());
    }
}
