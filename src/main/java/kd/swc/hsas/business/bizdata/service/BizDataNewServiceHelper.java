package kd.swc.hsas.business.bizdata.service;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * Retro events (hsas_retroevent) that saving, regrouping or abandoning business data calls for.
 * A business item listens to changes (ischangelisten) of the operation types in its listenoptype
 * (a multi-select such as ",1,4,"): 1 save, 2 end date change, 3 abandon, 4 start date change, 5
 * payroll group change. For a row whose item listens to the operation, a retro date that has
 * already passed means the periods from it on may have been calculated, and one retro event is
 * created for the row from that date.
 */
public final class BizDataNewServiceHelper {
    private static final String OP_ABANDON = "3";

    /** After a save (opType "1") or a payroll group change ("5"): the retro date is the row's start date. */
    public static void checkAndCreateRetroEventForSaveBizData(DynamicObject[] dataEntities, String opType) {
        createRetroEvents(listening(Arrays.asList(dataEntities), opType), "1", data -> data.getDate("startdate"));
    }

    /** After abandoning rows: the retro date is the row's start date. */
    public static void checkAndCreateRetroEventForAbandon(DynamicObject[] dataEntities) {
        createRetroEvents(listening(Arrays.asList(dataEntities), OP_ABANDON), "1", data -> data.getDate("startdate"));
    }

    /** The rows whose business item listens to changes of the operation type. */
    static List<DynamicObject> listening(List<DynamicObject> dataEntities, String opType) {
        Set<Long> bizItemIds = dataEntities.stream().map(d -> d.getLong("bizitem.id")).collect(Collectors.toSet());
        Map<Long, DynamicObject> bizItems = new HashMap<>(16);
        if (!bizItemIds.isEmpty()) {
            QFilter filter = new QFilter("id", "in", bizItemIds);
            for (DynamicObject bizItem : new SWCDataServiceHelper("hsbs_bizitem").query("id,ischangelisten,listenoptype",
                    new QFilter[] {filter})) {
                bizItems.put(bizItem.getLong("id"), bizItem);
            }
        }
        List<DynamicObject> result = new ArrayList<>(dataEntities.size());
        for (DynamicObject data : dataEntities) {
            DynamicObject bizItem = bizItems.get(data.getLong("bizitem.id"));
            String opTypes = bizItem == null ? null : bizItem.getString("listenoptype");
            if (bizItem != null && bizItem.getBoolean("ischangelisten") && opTypes != null
                    && Arrays.asList(opTypes.split(",")).contains(opType)) {
                result.add(data);
            }
        }
        return result;
    }

    /** One retro event per row whose retro date has passed. */
    static void createRetroEvents(List<DynamicObject> dataEntities, String modelType, Function<DynamicObject, Date> retroDateOf) {
        List<DynamicObject> events = new ArrayList<>(dataEntities.size());
        Date today = new Date();
        for (DynamicObject data : dataEntities) {
            Date retroDate = retroDateOf.apply(data);
            if (retroDate != null && retroDate.before(today)) {
                events.add(BizDataModifyRecHelper.retroEvent(data, retroDate, modelType));
            }
        }
        BizDataModifyRecHelper.saveRetroEvents(events);
    }
}
