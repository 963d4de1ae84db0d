/*
 * Runs three operations through SalaryFileTestData's run, with salary files seeded by file(...)
 * and references built by ref(...): change confirmation, the pay setting save after audit, and tax
 * file import. The tests check the indexed messages, the stored files and the records each
 * operation generates. indexed(out) entries read "index:text", joined with "|" so that a whole
 * list compares as one string.
 */
package kd.swc.hsas.opplugin.web.salaryfile;

import static host.Run.all;
import static host.Run.indexed;
import static host.Run.stored;
import static kd.swc.hsas.opplugin.SalaryFileTestData.file;
import static kd.swc.hsas.opplugin.SalaryFileTestData.ref;
import static kd.swc.hsas.opplugin.SalaryFileTestData.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

/** Change confirmation, pay setting change history and tax file import, as the host runs them. */
class SalaryFileChangeOpsTest {
    @Test
    void changeConfirmAuditsFilesGeneratesChangesAndRejectsRevokedEmployee() {
        // Both files start in status B.
        String data = "{'hsas_salaryfile':[" + file(1001, "SF001", 11, 51, "B", "") + "," + file(1003, "SF003", 13, 51, "B", "") + "]}";
        // The rows repeat both files, the first with a new bsed of 2024-07-01.
        JSONObject out = run(data, "{'entity':'hsas_salaryfile','key':'confirmchange','rows':["
                + file(1001, "SF001", 11, 51, "B", ",'bsed':'2024-07-01'") + "," + file(1003, "SF003", 13, 51, "B", "") + "]}");
        // Only index 1 (file 1003) is rejected: "hire has been revoked, change confirmation not
        // allowed".
        assertEquals("1:Wang Wu（E013）：入职已被撤销，不允许确认变更档案。", String.join("|", indexed(out)));
        JSONObject confirmed = stored(out, "hsas_salaryfile", 1001);
        // File 1001 is audited to C and takes the row's bsed.
        assertEquals("C", confirmed.getString("status"));
        assertEquals("2024-07-01", confirmed.getString("bsed"));
        // The confirmed record's salaryfile reference points back at its own id 1001.
        assertEquals(1001, confirmed.getJSONObject("salaryfile").getLongValue("id"));
        assertEquals(62, confirmed.getJSONObject("adminorg").getLongValue("id"));
        // Rejected file 1003 keeps status B.
        assertEquals("B", stored(out, "hsas_salaryfile", 1003).getString("status"));
        // The confirmation also generated one person change record and one certificate record.
        assertEquals(1, all(out, "hsas_personchange").size());
        assertEquals("ID-21", all(out, "hsas_personcert").getJSONObject(0).getString("certnumber"));
    }

    @Test
    void paySettingChangeSaveCopiesManualFlagAndRejectsOverAllocation() {
        // %d is the payrate of one pay way entry.
        String entry = "{'paymentway':'0','payrate':%d,'salaryitemmark':'2'}";
        String data = "{'hsas_salaryfile':[" + file(1001, "SF001", 11, 51, "C", "") + "],'hsas_paysetting':[{'id':2001,'boid':2001,"
                + "'iscurrentversion':'1','salaryfile':" + ref(1001, "hsas_salaryfile") + ",'entryentity':[" + String.format(entry, 100) + "]}]}";
        // Row 0 edits stored setting 2001 with rates 60+40=100. Row 1 is a new setting for the
        // same file with 70+40=110.
        JSONObject out = run(data, "{'entity':'hsas_paysetting','key':'saveafteraudit','option':{'ismanuallymodify':'true'},'rows':["
                + "{'id':2001,'boid':2001,'iscurrentversion':'1','salaryfile':" + ref(1001, "hsas_salaryfile") + ",'entryentity':["
                + String.format(entry, 60) + "," + String.format(entry, 40) + "]},{'salaryfile':" + ref(1001, "hsas_salaryfile")
                + ",'entryentity':[" + String.format(entry, 70) + "," + String.format(entry, 40) + "]}]}");
        // Only row 1's total of 110 exceeds 100.
        assertEquals("1:发放比例合计不能超过100%。", String.join("|", indexed(out)));
        JSONObject saved = stored(out, "hsas_paysetting", 2001);
        // The ismanuallymodify option is copied onto the record as the text "true".
        assertEquals("true", saved.getString("ismanuallymodify"));
        // Row 0's two entries replace the stored single entry.
        assertEquals(2, saved.getJSONArray("entryentity").size());
        // Row 1 was refused, so file 1001 still has one pay setting.
        assertEquals(1, all(out, "hsas_paysetting").size());
    }

    @Test
    void taxFileImportRelatesPushedFilesAndKeepsFailedRows() {
        // Two confirmed salary files and two tax files.
        String data = "{'hsas_salaryfile':[" + file(1001, "SF001", 11, 51, "C", "") + "," + file(1002, "SF002", 12, 52, "C", "")
                + "],'itc_taxfile':[{'id':8001,'number':'T1'},{'id':8002,'number':'T2'}]}";
        // Row 0 is complete. Row 1 carries failmsg "ID mismatch". Row 2 has no taxfile, and row 3
        // names salary file 1009, which is not stored.
        JSONObject out = run(data, "{'entity':'hsas_taxfileimport','key':'save','rows':[{'salaryfile':" + ref(1001, "hsas_salaryfile")
                + ",'taxfile':" + ref(8001, "itc_taxfile") + "},{'salaryfile':" + ref(1002, "hsas_salaryfile") + ",'taxfile':"
                + ref(8002, "itc_taxfile") + ",'failmsg':'ID mismatch'},{'salaryfile':" + ref(1002, "hsas_salaryfile") + "},"
                + "{'salaryfile':" + ref(1009, "hsas_salaryfile") + ",'taxfile':" + ref(8002, "itc_taxfile") + "}]}");
        // Only row 3 gets a message: "salary file does not exist or is abandoned".
        assertEquals("3:薪资档案不存在或已废弃。", String.join("|", indexed(out)));
        JSONArray relations = all(out, "hsas_salarytaxfilerel");
        // Only row 0 produces a relation, and it is stored audited (C).
        assertEquals(1, relations.size());
        assertEquals("C", relations.getJSONObject(0).getString("status"));
        // File 1001 takes tax file 8001. File 1002 gets none, because both of its rows failed.
        assertEquals(8001, stored(out, "hsas_salaryfile", 1001).getJSONObject("taxfile").getLongValue("id"));
        assertNull(stored(out, "hsas_salaryfile", 1002).get("taxfile"));
        // The failed rows are kept as hsas_taxfileimport records: row 1 with its own failmsg, row
        // 2 with "missing tax file or salary file, push failed".
        JSONArray failed = all(out, "hsas_taxfileimport");
        assertEquals("ID mismatch", failed.getJSONObject(0).getString("failmsg"));
        assertEquals("缺少个税档案或薪资档案，推送失败。", failed.getJSONObject(1).getString("failmsg"));
        // One push record is written, matching the single relation.
        assertEquals(1, all(out, "hsas_taxfilepush").size());
    }
}
