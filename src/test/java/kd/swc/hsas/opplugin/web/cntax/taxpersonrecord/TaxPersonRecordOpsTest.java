/*
 * Runs delete, mark-sent and cancel-send on two tax person records of one employee, one unsend and
 * one sended. Each op moves only records in the opposite status and refuses the other with a
 * message naming the employee.
 */
package kd.swc.hsas.opplugin.web.cntax.taxpersonrecord;

import static host.Run.all;
import static host.Run.indexed;
import static host.Run.run;
import static host.Run.stored;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

/** The tax person record delete, mark-sent and cancel-send as the host runs them. */
class TaxPersonRecordOpsTest {
    /**
     * Record 1 is unsend and record 2 sended. Both point at employee 9, whose empnumber and name
     * prefix each refusal.
     */
    private static final String DATA = "'hsbs_employee':[{'id':9,'empnumber':'E9','name':'Lee'}],'hsas_taxpersonrecord':["
            + "{'id':1,'sendstatus':'unsend','employee':{'id':9,'$entity':'hsbs_employee'}},"
            + "{'id':2,'sendstatus':'sended','employee':{'id':9,'$entity':'hsbs_employee'}}]";

    @Test
    void deleteKeepsSentRecords() {
        JSONObject out = run(DATA, "{'entity':'hsas_taxpersonrecord','key':'delete','ids':[1,2]}");
        // Delete refuses the sended record at index 1 and removes record 1, leaving one record.
        assertEquals(List.of("1:E9Lee：删除失败，只能删除报送状态为“未报送”的数据。"), indexed(out));
        assertEquals(1, all(out, "hsas_taxpersonrecord").size());
    }

    @Test
    void markSentAndCancelSendMoveOnlyTheOppositeStatus() {
        JSONObject out = run(DATA, "{'entity':'hsas_taxpersonrecord','key':'donothing_marksended','ids':[1,2]}");
        // Mark-sent refuses index 1, which is already sended, and moves record 1 to sended.
        assertEquals(List.of("1:E9Lee：操作失败，只能标记报送状态为“未报送”的数据。"), indexed(out));
        assertEquals("sended", stored(out, "hsas_taxpersonrecord", 1).getString("sendstatus"));
        // Runs again from DATA, so cancel-send sees the original statuses, not those left by
        // mark-sent.
        out = run(DATA, "{'entity':'hsas_taxpersonrecord','key':'donothing_cancelsend','ids':[1,2]}");
        // This time index 0 is refused, and record 2 goes back to unsend.
        assertEquals(List.of("0:E9Lee：操作失败，只能撤销报送状态为“已报送”的数据。"), indexed(out));
        assertEquals("unsend", stored(out, "hsas_taxpersonrecord", 2).getString("sendstatus"));
    }
}
