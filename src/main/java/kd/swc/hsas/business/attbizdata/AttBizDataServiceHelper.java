package kd.swc.hsas.business.attbizdata;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;

/**
 * Attendance business data: the key that makes two rows the same data, the stored rows by that
 * key, and the attendance business items of a kind.
 */
public final class AttBizDataServiceHelper {
    /** Employee position, item and both days: rows with the same key hold the same data. */
    public static String getAttBizDataKey(Date attStartDate, Date attEndDate, long empPosOrgRelId, long attBizItemId) {
        return empPosOrgRelId + "|" + attBizItemId + "|" + SWCDateTimeUtils.formatDate(attStartDate) + "|"
                + SWCDateTimeUtils.formatDate(attEndDate);
    }

    /** The stored rows of the helper's entity among the given values, as key to identify number. */
    public static Map<String, String> getExistAttBizDataInfo(SWCDataServiceHelper helper, Set<Long> empPosOrgRelIds,
            Set<Long> attBizItemIds, Set<Date> attStartDates, Set<Date> attEndDates) {
        QFilter filter = new QFilter("empposorgrel.id", "in", empPosOrgRelIds);
        filter.and("attbizitem.id", "in", attBizItemIds);
        filter.and("attstartdate", "in", attStartDates);
        filter.and("attenddate", "in", attEndDates);
        DynamicObjectCollection rows = helper.queryOriginalCollection(
                "identifynumber,empposorgrel.id,attbizitem.id,attstartdate,attenddate", new QFilter[] {filter});
        Map<String, String> info = new HashMap<>(rows.size());
        for (DynamicObject row : rows) {
            info.put(getAttBizDataKey(row.getDate("attstartdate"), row.getDate("attenddate"), row.getLong("empposorgrel.id"),
                    row.getLong("attbizitem.id")), row.getString("identifynumber"));
        }
        return info;
    }

    /** The enabled attendance business items (hsas_attbizitem) among the ids that are of the item type. */
    public static DynamicObjectCollection queryAttBizItem(Set<Long> attBizItemIds, String attItemType, String appId) {
        QFilter filter = new QFilter("id", "in", attBizItemIds);
        filter.and("attitemtype", "=", attItemType);
        filter.and("enable", "=", "1");
        return new SWCDataServiceHelper("hsas_attbizitem").queryOriginalCollection("id,number,name", new QFilter[] {filter});
    }
}
