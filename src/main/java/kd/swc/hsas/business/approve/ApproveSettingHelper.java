package kd.swc.hsas.business.approve;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Approval bill template (hsas_approvebilltpl) settings.
 */
public class ApproveSettingHelper {

    /**
     * Rebuilds the template's shown item list (showitemids, the salary item ids of its itementry
     * rows in seq order, joined by commas) and its item count (itemcount) from its entry rows.
     */
    public static void assembleData(DynamicObject approveBillTpl) {
        List<DynamicObject> rows = new ArrayList<>(approveBillTpl.getDynamicObjectCollection("itementry"));
        rows.sort((a, b) -> Long.compare(a.getLong("seq"), b.getLong("seq")));
        List<String> itemIds = new ArrayList<>(rows.size());
        for (DynamicObject row : rows) {
            itemIds.add(String.valueOf(row.getLong("salaryitem")));
        }
        approveBillTpl.set("showitemids", String.join(",", itemIds));
        approveBillTpl.set("itemcount", itemIds.size());
    }
}
