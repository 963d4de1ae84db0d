/*
 * Abandons the proration events that were created automatically (source "2") from person-change
 * records: the active events (eventstatus "1") of the change's salary file, change reason and
 * change date. An event already referenced (referencestatus "2") can't be abandoned, and the
 * change's result then carries code 500 and the reason; otherwise its events get eventstatus "2"
 * and the result carries code 200.
 */
package kd.swc.hsas.business.personchange;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

public final class PersonChangeServiceHelper {
    public static List<Map<String, Object>> abandonProrationEvent(List<DynamicObject> personChanges) {
        SWCDataServiceHelper changeHelper = new SWCDataServiceHelper("hsas_personchange");
        SWCDataServiceHelper eventHelper = new SWCDataServiceHelper("hsas_prorationevent");
        List<Map<String, Object>> results = new ArrayList<>(personChanges.size());
        for (DynamicObject personChange : personChanges) {
            long id = personChange.getLong("id");
            DynamicObject stored = changeHelper.loadSingle(id);
            DynamicObject change = stored == null ? personChange : stored;
            QFilter filter = new QFilter("source", "=", "2");
            filter.and("eventstatus", "=", "1");
            filter.and("salaryfile.id", "=", change.getLong("salaryfile.id"));
            filter.and("changereason.id", "=", change.getLong("changereason.id"));
            filter.and("prorationdate", "=", change.getDate("changedate"));
            DynamicObject[] events = eventHelper.query("id,eventstatus,referencestatus", new QFilter[] {filter});
            Map<String, Object> result = new HashMap<>(4);
            result.put("personChange", id);
            boolean referenced = false;
            for (DynamicObject event : events) {
                referenced |= "2".equals(event.getString("referencestatus"));
            }
            if (referenced) {
                result.put("code", 500);
                result.put("message", ResManager.loadKDString("人员变动生成的分段事件已被引用，无法废弃。",
                        "PersonChangeServiceHelper_0", "swc-hsas-business", new Object[0]));
            } else {
                for (DynamicObject event : events) {
                    event.set("eventstatus", "2");
                }
                eventHelper.update(events);
                result.put("code", 200);
                result.put("message", "");
            }
            results.add(result);
        }
        return results;
    }
}
