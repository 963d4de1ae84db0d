package kd.swc.hsas.business.bizdata.service;

import java.text.ParseException;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.swc.hsas.business.bizdata.entity.BizDataModifyRecEntity;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;

/**
 * Business data modify records (hsas_bizdatamodifyrecord) and the retro events (hsas_retroevent)
 * that a change of a row's dates calls for.
 */
public final class BizDataModifyRecHelper {
    private static final String MODIFY_RECORD = "hsas_bizdatamodifyrecord";
    private static final String RETRO_EVENT = "hsas_retroevent";

    /** Writes one modify record per entity, with the current user and time as creator and modifier. */
    public static void saveBizDataModifyRec(List<BizDataModifyRecEntity> modifyRecs) {
        if (modifyRecs == null || modifyRecs.isEmpty()) {
            return;
        }
        SWCDataServiceHelper helper = new SWCDataServiceHelper(MODIFY_RECORD);
        long userId = RequestContext.get().getCurrUserId();
        Date now = new Date();
        DynamicObject[] records = new DynamicObject[modifyRecs.size()];
        for (int i = 0; i < records.length; i++) {
            BizDataModifyRecEntity rec = modifyRecs.get(i);
            DynamicObject record = helper.generateEmptyDynamicObject();
            record.set("assignment_id", rec.getAssignmentId());
            record.set("adminorg_id", rec.getAdminOrgId());
            record.set("bizdatanum", rec.getBizDataNum());
            record.set("opbizdatanum", rec.getOpBizDataNum());
            record.set("bizitem_id", rec.getBizItemId());
            record.set("bizitemgroup_id", rec.getBizItemGroupId());
            record.set("updatefield", rec.getUpdateField());
            record.set("beforeupdate", rec.getBeforeUpdate());
            record.set("afterupdate", rec.getAfterUpdate());
            record.set("description", rec.getDescription());
            record.set("datasources", rec.getDataSources());
            record.set("operate", rec.getOperate());
            record.set("dataid", rec.getDataId());
            record.set("modeltype", rec.getModelType());
            record.set("creator", userId);
            record.set("createtime", now);
            record.set("modifier", userId);
            record.set("modifytime", now);
            records[i] = record;
        }
        helper.save(records);
    }

    /**
     * A non-recurring row whose business item listens to start date changes ("4") and whose start
     * date moves from one date to another reaches back to the earlier of the two. Where that date
     * has already passed, the periods from it on may have been calculated, so one retro event is
     * created for the row's assignment and business item from that date.
     */
    public static void checkAndCreateRetroEventByNonRecurUpdateBsed(DynamicObject[] dataEntities, String updateBsed) {
        BizDataNewServiceHelper.createRetroEvents(getValidDyList(dataEntities, "4"), "1", retroDateToBsed(updateBsed));
    }

    /** The entities whose business item listens to changes of the operation type (see BizDataNewServiceHelper). */
    public static List<DynamicObject> getValidDyList(DynamicObject[] dataEntities, String opType) {
        return BizDataNewServiceHelper.listening(Arrays.asList(dataEntities), opType);
    }

    /**
     * A recurring row whose start date moved reaches back to the earlier of its old start date
     * (key "bsed" of its entry in the old-date map) and its new one.
     */
    public static void checkAndCreateRetroEventByRecurUpdateBsed(List<DynamicObject> dataEntities,
            Map<Long, Map<String, Date>> oldDateMap) {
        BizDataNewServiceHelper.createRetroEvents(dataEntities, "1",
                data -> earlier(data.getDate("startdate"), oldDate(oldDateMap, data, "bsed")));
    }

    /**
     * A recurring row whose end date moved changes the periods after the earlier of its old end
     * date (key "bsled") and its new one; a missing end date is open-ended.
     */
    public static void checkAndCreateRetroEventByRecurUpdateBsled(List<DynamicObject> dataEntities,
            Map<Long, Map<String, Date>> oldDateMap) {
        BizDataNewServiceHelper.createRetroEvents(dataEntities, "1", data -> {
            Date end = earlier(data.getDate("enddate"), oldDate(oldDateMap, data, "bsled"));
            return end == null ? null : SWCDateTimeUtils.addDay(end, 1);
        });
    }

    /**
     * Business data records (the transverse table) whose start date moves to updateBsed: each
     * non-recurring row of the records whose business item listens to start date changes ("4")
     * reaches back to the earlier of its start date and the new one.
     */
    public static void checkAndCreateRetroEventByRecordUpdateBsed(DynamicObject[] records, String updateBsed) {
        Function<DynamicObject, Date> retroDateOf = retroDateToBsed(updateBsed);
        BizDataNewServiceHelper.createRetroEvents(BizDataNewServiceHelper.listening(getBizDataObjsByRecordIds(records), "4"), "2",
                retroDateOf);
    }

    /** Abandoned business data records: the retro events that abandoning their non-recurring rows calls for. */
    public static void bizDataRecordAbandon(DynamicObject[] records) {
        BizDataNewServiceHelper.createRetroEvents(BizDataNewServiceHelper.listening(getBizDataObjsByRecordIds(records), "3"), "2",
                data -> data.getDate("startdate"));
    }

    /** The non-recurring rows (hsas_nonrecurbizdata) of the business data records. */
    public static List<DynamicObject> getBizDataObjsByRecordIds(DynamicObject[] records) {
        List<Long> recordIds = Arrays.stream(records).map(r -> r.getLong("id")).collect(Collectors.toList());
        QFilter filter = new QFilter("bizdatarecord", "in", recordIds);
        return Arrays.asList(new SWCDataServiceHelper("hsas_nonrecurbizdata").loadDynamicObjectArray(new QFilter[] {filter}));
    }

    /** A row whose start date moves to updateBsed reaches back to the earlier of the two; an unmoved row doesn't. */
    private static Function<DynamicObject, Date> retroDateToBsed(String updateBsed) {
        Date newDate;
        try {
            newDate = SWCDateTimeUtils.parseDate(updateBsed);
        } catch (ParseException e) {
            throw new KDBizException(e.getMessage());
        }
        return data -> newDate.equals(data.getDate("startdate")) ? null : earlier(data.getDate("startdate"), newDate);
    }

    private static Date oldDate(Map<Long, Map<String, Date>> oldDateMap, DynamicObject data, String key) {
        Map<String, Date> oldDates = oldDateMap.get(data.getLong("id"));
        return oldDates == null ? null : oldDates.get(key);
    }

    private static Date earlier(Date a, Date b) {
        if (a == null || b == null) {
            return a == null ? b : a;
        }
        return a.before(b) ? a : b;
    }

    static DynamicObject retroEvent(DynamicObject data, Date retroDate, String modelType) {
        DynamicObject event = new SWCDataServiceHelper(RETRO_EVENT).generateEmptyDynamicObject();
        event.set("employee_id", data.getLong("employee.id"));
        event.set("assignment_id", data.getLong("assignment.id"));
        event.set("payrollgroup_id", data.getLong("payrollgroup.id"));
        event.set("bizitem_id", data.getLong("bizitem.id"));
        event.set("bizdatanum", data.getString("identifynumber"));
        event.set("dataid", data.getLong("id"));
        event.set("modeltype", modelType);
        event.set("retrodate", retroDate);
        event.set("eventstatus", "A");
        event.set("creator", RequestContext.get().getCurrUserId());
        event.set("createtime", new Date());
        return event;
    }

    static void saveRetroEvents(List<DynamicObject> events) {
        new SWCDataServiceHelper(RETRO_EVENT).save(events.toArray(new DynamicObject[0]));
    }
}
