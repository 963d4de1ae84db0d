/*
 * Drives hsas_salaryfile ops through the SalaryFileTestData run and checks what each one stores:
 * save, import save, submit, unsubmit, audit, del, common save, importsave, the after-audit save
 * and pay setting generation. Each batch mixes passing and failing rows. Tests also read side
 * tables the ops write, such as hsas_personchange, hsas_personcert, hsas_paysetting and
 * bos_coderulerecycle. Messages are joined with '|' as row index, colon and text, so the expected
 * order is part of each assertion.
 */
package kd.swc.hsas.opplugin.web.file;

import static host.Run.all;
import static host.Run.indexed;
import static host.Run.result;
import static host.Run.stored;
import static host.Run.success;
import static kd.swc.hsas.opplugin.SalaryFileTestData.file;
import static kd.swc.hsas.opplugin.SalaryFileTestData.ref;
import static kd.swc.hsas.opplugin.SalaryFileTestData.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

/** The salary file ops of hsas_salaryfile as the host runs them. */
class SalaryFileOpsTest {
    private static final String SF = "hsas_salaryfile";

    /**
     * Builds the op request JSON. A null ids, rows or option leaves that key out entirely, so
     * op("save", null, rows, null) sends only entity, key and rows.
     */
    private static String op(String key, String ids, String rows, String option) {
        return "{'entity':'" + SF + "','key':'" + key + "'" + (ids == null ? "" : ",'ids':[" + ids + "]")
                + (rows == null ? "" : ",'rows':[" + rows + "]") + (option == null ? "" : ",'option':" + option) + "}";
    }

    /**
     * Status letter of a stored file, read by id.
     */
    private static String status(JSONObject out, long id) {
        return stored(out, SF, id).getString("status");
    }

    @Test
    void saveFillsNewFilesAndRejectsDiscardedRelationAndPersonWithoutCertificate() {
        // Three new files, each with id 0, so save generates their ids.
        JSONObject out = run("{}", op("save", null, file(0, "SF001", 11, 51, "A", "") + ","
                + file(0, "SF002", 12, 52, "A", "") + "," + file(0, "SF003", 11, 53, "A", ""), null));
        // Messages come in the order row 2, then row 1, and row 0 passes.
        assertEquals("2:档案关联任职已废弃，请调整。|1:人员没有证件信息，请先维护证件。", String.join("|", indexed(out)));
        JSONObject saved = all(out, SF).getJSONObject(0);
        // Only row 0 is stored, so it is position 0 of the table.
        assertEquals(1, all(out, SF).size());
        // The save fills in name and adminorg on the new file.
        assertEquals("Li Lei", saved.getString("name"));
        assertEquals(62, saved.getJSONObject("adminorg").getLongValue("id"));
        // A new file's boid and its salaryfile reference both take the id generated for it.
        assertEquals(saved.getLongValue("id"), saved.getLongValue("boid"));
        assertEquals(saved.getLongValue("id"), saved.getJSONObject("salaryfile").getLongValue("id"));
    }

    @Test
    void importSaveStoresDraftsAndVersionsAuditedFiles() {
        // File 1001 is at A and 1002 at C. Certificate record 32 belongs to global person 22.
        String data = "{'hsas_salaryfile':[" + file(1001, "SF001", 11, 51, "A", "") + "," + file(1002, "SF002", 12, 52, "C", "")
                + "],'hrpi_percre':[{'id':32,'number':'ID-22','person':" + ref(22, "hrpi_globalperson") + "}]}";
        // Both rows carry a new bsed, and the import option is set.
        JSONObject out = run(data, op("save", null, file(1001, "SF001", 11, 51, "A", ",'bsed':'2024-04-01'") + ","
                + file(1002, "SF002", 12, 52, "C", ",'bsed':'2024-05-01'"), "{'import':'1'}"));
        // Passes the joined messages as the failure text.
        assertTrue(success(out), String.join("|", indexed(out)));
        // The file at A takes the new bsed in place.
        assertEquals("2024-04-01", stored(out, SF, 1001).getString("bsed"));
        // Position 2 is the first row after the two stored files: a new version of file 1002.
        JSONObject version = all(out, SF).getJSONObject(2);
        // The version keeps boid 1002, is not current and carries the new bsed. File 1002 records
        // the version's id as its sourcevid.
        assertEquals(1002, version.getLongValue("boid"));
        assertEquals("0", version.getString("iscurrentversion"));
        assertEquals("2024-05-01", version.getString("bsed"));
        assertEquals(version.getLongValue("id"), stored(out, SF, 1002).getLongValue("sourcevid"));
        // The import also writes a person change for 1002 and a certificate whose number comes
        // from record 32.
        assertEquals(1002, all(out, "hsas_personchange").getJSONObject(0).getJSONObject("salaryfile").getLongValue("id"));
        assertEquals("ID-22", all(out, "hsas_personcert").getJSONObject(0).getString("certnumber"));
    }

    @Test
    void importSaveFailsWhenAnAuditedFileCannotBeVersioned() {
        // With bsed null, the file at C cannot get a new version.
        JSONObject out = run("{'hsas_salaryfile':[" + file(1002, "SF002", 12, 52, "C", "") + "],'hrpi_percre':[{'id':32,'person':"
                + ref(22, "hrpi_globalperson") + "}]}",
                op("save", null, file(1002, "SF002", 12, 52, "C", ",'bsed':null"), "{'import':'1'}"));
        // The whole op fails, so no person change is written.
        assertFalse(success(out));
        assertEquals(0, all(out, "hsas_personchange").size());
    }

    @Test
    void saveValidatorReportsEachBrokenRule() {
        // Stored file 1005 is at B, and employee group 112 has bussinessfield 1.
        String data = "{'hsas_salaryfile':[" + file(1005, "SF005", 11, 51, "B", "") + "],'hsbs_empgroup':[{'id':112,'bussinessfield':{'id':1}}]}";
        // Each new row gets paystatus '0'.
        String p = ",'paystatus':'0'";
        // Row 0 has an early bsed, row 1 uses group 112 and row 2 uses org 72. Row 3 resends the
        // stored 1005, which is at B, and row 4 has an empty number.
        JSONObject out = run(data, op("save", null, file(0, "SF010", 11, 51, "C", p + ",'bsed':'2023-12-01'") + ","
                + file(0, "SF011", 11, 51, "C", p + ",'empgroup':" + ref(112, "hsbs_empgroup")) + ","
                + file(0, "SF012", 11, 51, "C", p + ",'org':" + ref(72, "bos_org")) + ","
                + file(1005, "SF005", 11, 51, "B", "") + "," + file(0, "", 11, 51, "C", p), null));
        // Messages come from row 3 down to row 0, and row 2 gets two. Row 4 gets none.
        assertEquals("3:该档案已提交，不能修改。"
                + "|2:薪资核算组上的算发薪管理组织为Org A，与您录入的算发薪管理组织Org B不匹配。"
                + "|2:算发薪方式的使用组织和国家/地区与档案不一致。"
                + "|1:所填写的“薪资档案分组”的所属业务类型不是算发薪管理，请重新填写。"
                + "|0:薪资档案的生效日期不允许早于薪资核算组的最早生效日期，请重新选择。", String.join("|", indexed(out)));
        // The stored 1005 plus row 4, the only row without a message.
        assertEquals(2, all(out, SF).size());
    }

    @Test
    void submitSetsStatusBAndRejectsRevokedEmployeeAndDiscardedRelation() {
        // Three files at A; 1002 and 1003 are built with different fixture numbers and are the
        // ones refused.
        JSONObject out = run("{'hsas_salaryfile':[" + file(1001, "SF001", 11, 51, "A", "") + "," + file(1002, "SF002", 13, 51, "A", "")
                + "," + file(1003, "SF003", 12, 53, "A", "") + "]}", op("submit", "1001,1002,1003", null, null));
        // 1002 is refused because its hire was revoked, and 1003 because of a discarded relation.
        assertEquals("1:Wang Wu（E013）：入职已被撤销，不允许提交档案。|2:档案关联任职已废弃，请调整。", String.join("|", indexed(out)));
        // The result message still reports success although rows were refused.
        assertEquals("提交成功。", result(out).getString("message"));
        // Only the accepted 1001 moves to B.
        assertEquals("B", status(out, 1001));
        assertEquals("A", status(out, 1002));
    }

    @Test
    void unsubmitSetsStatusA() {
        // Both files are at B.
        JSONObject out = run("{'hsas_salaryfile':[" + file(1001, "SF001", 11, 51, "B", "") + "," + file(1002, "SF002", 12, 52, "B", "")
                + "]}", op("unsubmit", "1001,1002", null, null));
        assertEquals("撤销成功。", result(out).getString("message"));
        // Unsubmit returns both files to A.
        assertEquals("A", status(out, 1001));
        assertEquals("A", status(out, 1002));
    }

    @Test
    void auditSetsStatusCOnFileAndItsPaySettingAndMarksRetroDate() {
        // File 1001 is at B and has a firstbsed and modifier user 7. It has a pay setting at A and
        // a cal person in a task whose startdate equals that firstbsed.
        String data = "{'hsas_salaryfile':[" + file(1001, "SF001", 11, 51, "B", ",'firstbsed':'2024-03-01','modifier':" + ref(7, "bos_user"))
                + "," + file(1002, "SF002", 12, 52, "B", "") + "],'bos_user':[{'id':7,'name':'admin'}],"
                + "'hsas_paysetting':[{'id':2001,'status':'A','salaryfile':" + ref(1001, SF) + "}],"
                + "'hsas_calperson':[{'id':3001,'salaryfile':" + ref(1001, SF) + ",'caltask':" + ref(3101, "hsas_calpayrolltask") + "}],"
                + "'hsas_calpayrolltask':[{'id':3101,'startdate':'2024-03-01','enddate':'2024-03-31'}]}";
        JSONObject out = run(data, op("audit", "1001,1002", null, null));
        // 1002 is refused for missing certificates and keeps B.
        assertEquals("1:人员没有证件信息，请先维护证件。", String.join("|", indexed(out)));
        assertEquals("审核成功。", result(out).getString("message"));
        JSONObject audited = stored(out, SF, 1001);
        // 1001 moves to C and its creator is set to modifier 7.
        assertEquals("C", audited.getString("status"));
        assertEquals(7, audited.getJSONObject("creator").getLongValue("id"));
        // retrodate is set to the value that firstbsed and the task's startdate share.
        assertEquals("2024-03-01", audited.getString("retrodate"));
        assertEquals("B", status(out, 1002));
        // The file's pay setting moves from A to C along with the file.
        assertEquals("C", stored(out, "hsas_paysetting", 2001).getString("status"));
        // Audit writes one person change and one certificate; the certificate number is not in
        // this test's data.
        assertEquals(1, all(out, "hsas_personchange").size());
        assertEquals("ID-21", all(out, "hsas_personcert").getJSONObject(0).getString("certnumber"));
    }

    @Test
    void delDeletesDraftsAbandonsOthersAndKeepsAbandonedAndCalculatedFiles() {
        // 1001 is at A with a pay setting, 1002 is at C, 1003 is at E, and 1004 is at C and
        // referenced by a cal person.
        String data = "{'hsas_salaryfile':[" + file(1001, "SF001", 11, 51, "A", "") + "," + file(1002, "SF002", 12, 52, "C", "")
                + "," + file(1003, "SF003", 11, 51, "E", "") + "," + file(1004, "SF004", 11, 51, "C", "") + "],"
                + "'hsas_paysetting':[{'id':2001,'salaryfile':" + ref(1001, SF) + "}],"
                + "'hsas_calperson':[{'id':3001,'salaryfile':" + ref(1004, SF) + "}]}";
        JSONObject out = run(data, op("del", "1001,1002,1003,1004", null, null));
        // 1003 is refused as already discarded, and 1004 because it has taken part in calculation.
        assertEquals("2:档案（SF003）已废弃。|3:档案（SF004）已参与核算，不能删除或废除。", String.join("|", indexed(out)));
        // The file at A is deleted outright, together with its pay setting.
        assertNull(stored(out, SF, 1001));
        assertEquals(0, all(out, "hsas_paysetting").size());
        // Its number SF001 is written to bos_coderulerecycle.
        assertEquals("SF001", all(out, "bos_coderulerecycle").getJSONObject(0).getString("number"));
        // 1002, at C, is kept but set to E instead of being deleted.
        assertEquals("E", status(out, 1002));
        // The refused 1004 keeps C.
        assertEquals("C", status(out, 1004));
    }

    @Test
    void commonSaveFillsEndDateUpdatesOnHoldFilesAndRejectsSubmittedFileAndReversedDates() {
        // 1001 is at A with on-hold record 4001 pointing at payroll group 92; 1002 is at B.
        String data = "{'hsas_salaryfile':[" + file(1001, "SF001", 11, 51, "A", "") + "," + file(1002, "SF002", 12, 52, "B", "")
                + "],'hsas_onholdfile':[{'id':4001,'salaryfile':" + ref(1001, SF) + ",'payrollgroup':" + ref(92, "hsas_payrollgrp") + "}]}";
        // Row 0 sends a new bsed with bsled null, row 1 is the submitted 1002, and row 2 has bsed
        // after bsled.
        JSONObject out = run(data, op("commonsave", null, file(1001, "SF001", 11, 51, "A", ",'bsed':'2024-06-01','bsled':null") + ","
                + file(1002, "SF002", 12, 52, "B", "") + "," + file(1001, "SF001", 11, 51, "A", ",'bsed':'2025-06-01','bsled':'2025-01-01'"), null));
        // Row 1 is refused as submitted and row 2 for its reversed dates.
        assertEquals("1:该档案已提交，不能修改。|2:生效日期不能晚于失效日期。", String.join("|", indexed(out)));
        // A null bsled is filled with a fixed far end date.
        assertEquals("2999-12-31", stored(out, SF, 1001).getString("bsled"));
        assertEquals("2024-06-01", stored(out, SF, 1001).getString("bsed"));
        // The on-hold record's payroll group changes from 92 to 91.
        assertEquals(91, stored(out, "hsas_onholdfile", 4001).getJSONObject("payrollgroup").getLongValue("id"));
    }

    @Test
    void importSaveTakesPayStatusFromCalcStyleAndChecksCertificatesOfAuditedFiles() {
        // Calc style 102 has salarycalstyle '2'.
        String data = "{'hsas_salarycalcstyle':[{'id':102,'number':'S2','salarycalstyle':'2'}]}";
        // Row 0 is at A and uses style 102; rows 1 and 2 are at C.
        JSONObject out = run(data, op("importsave", null, file(0, "SF011", 11, 51, "A", ",'salarycalcstyle':" + ref(102, "hsas_salarycalcstyle"))
                + "," + file(0, "SF012", 12, 52, "C", "") + "," + file(0, "SF013", 11, 51, "C", ""), null));
        // Only row 1 is refused for missing certificates.
        assertEquals("1:人员没有证件信息，请先维护证件。", String.join("|", indexed(out)));
        JSONArray files = all(out, SF);
        // Rows 0 and 2 are stored, in that order.
        assertEquals(2, files.size());
        // Row 0 takes paystatus '2' from its calc style's salarycalstyle.
        assertEquals("2", files.getJSONObject(0).getString("paystatus"));
        // Row 2 has no calc style here, and its paystatus reads '1'.
        assertEquals("1", files.getJSONObject(1).getString("paystatus"));
    }

    @Test
    void hisEffectSaveVersionsFilesAndRecalculatesCertificates() {
        // 1001 is the current file at C, and 1101 is an earlier, non-current version with boid
        // 1001.
        String data = "{'hsas_salaryfile':[" + file(1001, "SF001", 11, 51, "C", "") + ","
                + file(1101, "SF001", 11, 51, "C", ",'boid':1001,'iscurrentversion':'0'") + "]}";
        // Two rows for 1001 under the status option C. The first moves bsed and sets paystatus
        // '0'; the second has a bsed far in the future.
        JSONObject out = run(data, op("saveafteraudit", null, file(1001, "SF001", 11, 51, "C", ",'bsed':'2024-06-01','paystatus':'0'")
                + "," + file(1001, "SF001", 11, 51, "C", ",'bsed':'2099-01-01'"), "{'status':'C'}"));
        assertTrue(success(out), String.join("|", indexed(out)));
        // The earlier version 1101 now ends one day before the first row's new bsed, and its
        // datastatus becomes '0'.
        assertEquals("2024-05-31", stored(out, SF, 1101).getString("bsled"));
        assertEquals("0", stored(out, SF, 1101).getString("datastatus"));
        JSONObject bo = stored(out, SF, 1001);
        // The current file 1001 itself takes the first row's bsed and paystatus.
        assertEquals("2024-06-01", bo.getString("bsed"));
        assertEquals("0", bo.getString("paystatus"));
        // Position 3 is the version from the second row, after the two stored files and the first
        // new version. Its datastatus reads '-3'.
        assertEquals("-3", all(out, SF).getJSONObject(3).getString("datastatus"));
        // A certificate is written for the file.
        assertEquals("ID-21", all(out, "hsas_personcert").getJSONObject(0).getString("certnumber"));
    }

    @Test
    void genPaySettingCreatesCurrentPaySettingsOnlyWhereMissing() {
        // 1001 has no pay setting, 1002 has a current one, and 1003 has only a non-current one.
        String data = "{'hsas_salaryfile':[" + file(1001, "SF001", 11, 51, "C", "") + "," + file(1002, "SF002", 12, 52, "C", "") + ","
                + file(1003, "SF003", 11, 51, "C", "") + "],'hsas_paysetting':[{'id':2001,'iscurrentversion':'1','salaryfile':" + ref(1002, SF)
                + "},{'id':2002,'iscurrentversion':'0','salaryfile':" + ref(1003, SF) + "}]}";
        JSONObject out = run(data, op("genpaysetting", "1001,1002,1003", null, null));
        JSONArray settings = all(out, "hsas_paysetting");
        // Two settings are added to the two stored ones.
        assertEquals(4, settings.size());
        // The added settings go to 1001 and then 1003, since 1003's only setting is not current.
        assertEquals(1001, settings.getJSONObject(2).getJSONObject("salaryfile").getLongValue("id"));
        assertEquals(1003, settings.getJSONObject(3).getJSONObject("salaryfile").getLongValue("id"));
        // The new setting for 1003 is current.
        assertEquals("1", settings.getJSONObject(3).getString("iscurrentversion"));
        // Run again from the same data. With needUpdatePaySetting 'no', nothing is created, even
        // for 1001.
        JSONObject skipped = run(data, op("genpaysetting", "1001", null, "{'needUpdatePaySetting':'no'}"));
        assertEquals(2, all(skipped, "hsas_paysetting").size());
    }
}
