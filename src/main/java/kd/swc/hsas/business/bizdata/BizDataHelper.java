package kd.swc.hsas.business.bizdata;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Table;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.enums.BizDataNewStatusEnum;

/**
 * Business data queries shared by the business data operations.
 */
public final class BizDataHelper {
    /**
     * Only a row from manual entry (data source "1"), available and never used may be changed or
     * deleted.
     */
    public static boolean isEnableModifyOrDelete(DynamicObject bizData) {
        return "1".equals(bizData.getString("datasources"))
                && BizDataNewStatusEnum.AVAILABLE.getCode().equals(bizData.getString("status"))
                && bizData.getInt("usagecount") == 0;
    }

    /** The stored recurring rows on the timeline (not deleted) of the assignments and items, by assignment and item. */
    public static Table<Long, Long, List<DynamicObject>> getTimeLineRecurBizData(Set<Long> assignmentIds, Set<Long> bizItemIds) {
        return getTimeLineRecurBizDataAndOrderBy(assignmentIds, bizItemIds, null);
    }

    public static Table<Long, Long, List<DynamicObject>> getTimeLineRecurBizDataAndOrderBy(Set<Long> assignmentIds,
            Set<Long> bizItemIds, String orderBy) {
        QFilter filter = new QFilter("assignment.id", "in", assignmentIds);
        filter.and("bizitem.id", "in", bizItemIds);
        filter.and("isdeleted", "!=", true);
        DynamicObject[] rows = new SWCDataServiceHelper("hsas_recurbizdata").query(
                "id,identifynumber,assignment,bizitem,startdate,enddate,payrollgroup,datasources,empposorgrel",
                new QFilter[] {filter}, orderBy);
        Table<Long, Long, List<DynamicObject>> table = HashBasedTable.create();
        for (DynamicObject row : rows) {
            long assignmentId = row.getLong("assignment.id");
            long bizItemId = row.getLong("bizitem.id");
            List<DynamicObject> list = table.get(assignmentId, bizItemId);
            if (list == null) {
                list = new ArrayList<>();
                table.put(assignmentId, bizItemId, list);
            }
            list.add(row);
        }
        return table;
    }
}
