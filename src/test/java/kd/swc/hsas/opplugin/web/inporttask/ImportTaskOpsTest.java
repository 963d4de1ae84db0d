/*
 * Seeds three import tasks with temporary rows and verification records, runs the task's delete,
 * clear, close and unclose ops and the temporary data delete, then checks the stored tasks and the
 * dependent rows left behind.
 */
package kd.swc.hsas.opplugin.web.inporttask;

import static host.Run.all;
import static host.Run.run;
import static host.Run.stored;
import static host.Run.texts;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

/** The import task and temporary data ops as the host runs them: a JSON input through the start's OperationServiceImpl. */
class ImportTaskOpsTest {
    /**
     * Task 1 is open ("2") with count 2 and owns rows 11 (status "3") and 12 (status "4") and
     * verify record 21 with detail 31. Task 2 owns row 13. Task 3 is closed ("7"), has no rows and
     * owns record 22 with detail 32.
     */
    private static final String DATA = "'hsas_importtask':[{'id':1,'number':'T1','taskstatus':'2','count':2},"
            + "{'id':2,'number':'T2','taskstatus':'2','count':1},{'id':3,'number':'T3','taskstatus':'7'}],"
            + "'hsas_temporarydata':[{'id':11,'importtask':{'id':1},'datastatus':'3'},{'id':12,'importtask':{'id':1},'datastatus':'4'},"
            + "{'id':13,'importtask':{'id':2},'datastatus':'3'}],"
            + "'hsas_verifyrecord':[{'id':21,'importtask':{'id':1}},{'id':22,'importtask':{'id':3}}],"
            + "'hsas_verifydetail':[{'id':31,'verifyrecord':{'id':21}},{'id':32,'verifyrecord':{'id':22}}]";

    private static List<Long> ids(JSONObject out, String entity) {
        return all(out, entity).stream().map(r -> ((JSONObject) r).getLong("id")).toList();
    }

    @Test
    void deleteKeepsTasksWithDataAndRemovesTheVerificationOfTheOthers() {
        // Task 1 still has temporary rows, so it is refused with a newline-terminated message.
        // Task 3 is removed together with its record 22 and detail 32.
        JSONObject out = run(DATA, "{'entity':'hsas_importtask','key':'delete','ids':[1,3]}");
        assertEquals(List.of("该历史数据迁移任务中存在的数据，无法删除。\n"), texts(out));
        assertEquals(List.of(1L, 2L), ids(out, "hsas_importtask"));
        assertEquals(List.of(21L), ids(out, "hsas_verifyrecord"));
        assertEquals(List.of(31L), ids(out, "hsas_verifydetail"));
    }

    @Test
    void clearEmptiesTheTaskAndCloseMovesOnlyOpenTasks() {
        // Clearing task 1 sets status "8" and count 0 and removes rows 11 and 12 and record 21.
        JSONObject out = run(DATA, "{'entity':'hsas_importtask','key':'donothing_cleartask','ids':[1]}");
        assertEquals("8", stored(out, "hsas_importtask", 1).getString("taskstatus"));
        assertEquals(0, stored(out, "hsas_importtask", 1).getIntValue("count"));
        assertEquals(List.of(13L), ids(out, "hsas_temporarydata"));
        assertEquals(List.of(22L), ids(out, "hsas_verifyrecord"));
        // Each run starts again from DATA. Close moves the open task 2 to "7".
        out = run(DATA, "{'entity':'hsas_importtask','key':'donothing_closetask','ids':[2,3]}");
        assertEquals("7", stored(out, "hsas_importtask", 2).getString("taskstatus"));
        // Unclose is checked on the fresh DATA: task 3 moves from "7" to "2", and task 2 is "2"
        // afterwards.
        out = run(DATA, "{'entity':'hsas_importtask','key':'donothing_unclosetask','ids':[2,3]}");
        assertEquals("2", stored(out, "hsas_importtask", 2).getString("taskstatus"));
        assertEquals("2", stored(out, "hsas_importtask", 3).getString("taskstatus"));
    }

    @Test
    void temporaryDataDeleteKeepsAuditedRowsAndRecountsTheTasks() {
        // Row 12 is audited (status "4") and refused. Rows 11 and 13 are removed, so task 1's
        // count drops from 2 to 1 and it stays open. Task 2 loses its only row and takes status
        // "8", the same status that clearing gives.
        JSONObject out = run(DATA, "{'entity':'hsas_temporarydata','key':'delete','ids':[11,12,13]}");
        assertEquals(List.of("已审核的数据不能删除，请先反审核。"), texts(out));
        assertEquals(List.of(12L), ids(out, "hsas_temporarydata"));
        assertEquals(1, stored(out, "hsas_importtask", 1).getIntValue("count"));
        assertEquals("2", stored(out, "hsas_importtask", 1).getString("taskstatus"));
        assertEquals("8", stored(out, "hsas_importtask", 2).getString("taskstatus"));
    }
}
