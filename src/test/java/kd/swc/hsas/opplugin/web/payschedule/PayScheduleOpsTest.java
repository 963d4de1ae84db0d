/*
 * Runs the pay schedule operations through the host and reads the outcome back by id from
 * hsas_payschedule: save, custom save, delete, mark finish and unaudit, plus the delete of a
 * schedule template. The tests check the returned message texts and what each operation leaves
 * stored. Going by the assertions, schedulestatus 1 is treated as not started and 2 as started,
 * and mark finish sets it to 3.
 */
package kd.swc.hsas.opplugin.web.payschedule;

import static host.Run.all;
import static host.Run.run;
import static host.Run.stored;
import static host.Run.texts;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

/** The pay schedule ops as the host runs them: a JSON input through the start's OperationServiceImpl. */
class PayScheduleOpsTest {
    private static final String ENTITY = "hsas_payschedule";
    /**
     * P1 is audited, enabled, in the past and started (2). P2 is audited, in the future and not
     * started (1). P3 is unaudited with schedulestatus 3.
     */
    private static final String STORED = "'hsas_payschedule':[{'id':1,'number':'P1','startdate':'2020-01-01','enddate':'2020-01-31',"
            + "'status':'C','enable':'1','schedulestatus':'2'},{'id':2,'number':'P2','startdate':'2099-01-01','enddate':'2099-01-31',"
            + "'status':'C','enable':'1','schedulestatus':'1'},{'id':3,'number':'P3','startdate':'2020-02-01','status':'A',"
            + "'enable':'1','schedulestatus':'3'}]";

    @Test
    void saveKeepsGenerateSourceOnlyForImportsAndChecksTheDates() {
        // P5 has valid dates and claims generatesource 1. P6 ends on 2024-01-31, before it starts
        // on 2024-02-01.
        String rows = "'rows':[{'id':5,'number':'P5','startdate':'2024-01-01','enddate':'2024-01-31','generatesource':'1'},"
                + "{'id':6,'number':'P6','startdate':'2024-02-01','enddate':'2024-01-31'}]}";
        JSONObject out = run("", "{'entity':'hsas_payschedule','key':'save'," + rows);
        assertEquals(List.of("结束日期不能早于开始日期。"), texts(out));
        // With no importtype option, the save stores generatesource as "0" even though the row
        // gives "1".
        assertEquals("0", stored(out, ENTITY, 5).getString("generatesource"));
        // P6 fails the date check and is not stored.
        assertNull(stored(out, ENTITY, 6));
        // The same rows with importtype "new" keep generatesource "1".
        out = run("", "{'entity':'hsas_payschedule','key':'save','option':{'importtype':'new'}," + rows);
        assertEquals("1", stored(out, ENTITY, 5).getString("generatesource"));
    }

    @Test
    void customSaveWritesTheScheduleUnstartedWithTheGroupsOrg() {
        // The custom save entity hsas_payschedulecus writes into hsas_payschedule. Row 8 refers to
        // stored group 40, whose org is 7, and to a scene with period type 3. Row 9 has no
        // payrollscene.
        JSONObject out = run("'hsas_payrollgrp':[{'id':40,'org':{'id':7}}]",
                "{'entity':'hsas_payschedulecus','key':'save','rows':[{'id':8,'number':'P8','name':'Jan',"
                + "'payrollgrp':{'$entity':'hsas_payrollgrp','id':40},'payrollscene':{'id':50,'periodtype':{'id':3}},"
                + "'startdate':'2024-01-01','enddate':'2024-01-31'},{'id':9,'number':'P9','payrollgrp':{'id':40}}]}");
        // Row 9's missing scene gives "choose a payroll group and payroll scene".
        assertEquals(List.of("请选择薪资核算组和薪资核算场景。"), texts(out));
        JSONObject saved = stored(out, ENTITY, 8);
        // Row 8 is stored as not started. It takes its org from group 40, its calperiodtype from
        // the scene's period type, and generatesource "1".
        assertEquals("1", saved.getString("schedulestatus"));
        assertEquals(7L, saved.getLongValue("org"));
        assertEquals(3L, saved.getLongValue("calperiodtype"));
        assertEquals("1", saved.getString("generatesource"));
    }

    @Test
    void deleteKeepsStartedSchedules() {
        // P1 is started (2), so its delete is refused and it stays stored. P2 is not started (1),
        // so it is removed.
        JSONObject out = run(STORED, "{'entity':'hsas_payschedule','key':'delete','ids':[1,2]}");
        assertEquals(List.of("薪酬周期已开始，不能删除。"), texts(out));
        assertNotNull(stored(out, ENTITY, 1));
        assertNull(stored(out, ENTITY, 2));
    }

    @Test
    void markFinishNeedsAnAuditedStartedUnfinishedSchedule() {
        JSONObject out = run(STORED, "{'entity':'hsas_payschedule','key':'markfinish','ids':[1,2,3]}");
        // P2 (not started) and P3 (status A) are refused in that order. Only P1 passes.
        assertEquals(List.of("薪酬周期未开始，不能标记完成。", "只有已审核且已启用的薪酬周期才能标记。"), texts(out));
        // P1 moves from started to 3 and gets a finishtime. P2 keeps 1.
        assertEquals("3", stored(out, ENTITY, 1).getString("schedulestatus"));
        assertNotNull(stored(out, ENTITY, 1).getDate("finishtime"));
        assertEquals("1", stored(out, ENTITY, 2).getString("schedulestatus"));
    }

    @Test
    void unauditResetsTheScheduleStatus() {
        // Unaudit resets both P1 (2) and P3 (3) to not started, and P1's status goes from C to A.
        JSONObject out = run(STORED, "{'entity':'hsas_payschedule','key':'unaudit','ids':[1,3]}");
        assertEquals("1", stored(out, ENTITY, 1).getString("schedulestatus"));
        assertEquals("A", stored(out, ENTITY, 1).getString("status"));
        assertEquals("1", stored(out, ENTITY, 3).getString("schedulestatus"));
    }

    @Test
    void templateDeleteKeepsAuditedOrEnabledTemplates() {
        // Template 1 is audited (C) and is refused. Template 2 is unaudited and disabled, so it is
        // deleted, leaving one template.
        JSONObject out = run("'hsas_payscheduletpl':[{'id':1,'status':'C','enable':'0'},{'id':2,'status':'A','enable':'0'}]",
                "{'entity':'hsas_payscheduletpl','key':'delete','ids':[1,2]}");
        assertEquals(List.of("已审核或已启用的薪酬周期模板不能删除。"), texts(out));
        assertEquals(1, all(out, "hsas_payscheduletpl").size());
    }
}
