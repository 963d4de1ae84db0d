/*
 * Reads stored proration events for the event checks: events by filter, keyed the way the
 * save check compares rows (salary file, proration date, generation rule and change reason),
 * and copies a rule entry's proration items onto an event.
 */
package kd.swc.hsas.business.prorationevent;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;

public final class ProrationEventUtils {
    private static final String ENTITY = "hsas_prorationevent";

    /** The event's key: salary file, proration date (day), generation rule and change reason. */
    public static String getMapKey(DynamicObject event) {
        return event.getLong("salaryfile.id") + "_"
                + Objects.toString(SWCDateTimeUtils.formatDate(event.getDate("prorationdate")), "") + "_"
                + event.getLong("prorationgenrule.id") + "_" + event.getLong("changereason.id");
    }

    public static DynamicObjectCollection getProrationEventData(QFilter filter, String fields) {
        return new SWCDataServiceHelper(ENTITY).queryOriginalCollection(fields, new QFilter[] {filter});
    }

    /** The stored events that match, by their key. */
    public static Map<String, DynamicObject> getProrationEventMap(QFilter filter) {
        DynamicObject[] events = new SWCDataServiceHelper(ENTITY).query("id,salaryfile,prorationdate,prorationgenrule,changereason",
                new QFilter[] {filter});
        Map<String, DynamicObject> eventMap = new HashMap<>(events.length);
        for (DynamicObject event : events) {
            eventMap.put(getMapKey(event), event);
        }
        return eventMap;
    }

    /** Sets the event's salaryitem multi-select to the items of the rule entry's prorationitem. */
    public static void setMulBaseDataFieldValue(DynamicObjectCollection prorationItems, DynamicObject prorationEvent) {
        DynamicObjectCollection salaryItems = prorationEvent.getDynamicObjectCollection("salaryitem");
        salaryItems.clear();
        for (DynamicObject item : prorationItems) {
            DynamicObject row = salaryItems.addNew();
            row.set("fbasedataid", item.get("fbasedataid"));
            row.set("fbasedataid_id", item.getLong("fbasedataid_id") != 0L ? item.getLong("fbasedataid_id") : item.getLong("fbasedataid.id"));
        }
    }
}
