/*
 * Allocation details (pcs_allotdetail) that have gone into an allocation bill.
 */
package kd.swc.hsas.business.cal.helper;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

public final class AllotDetailHelper {
    /** The details whose field has the value and that an allocation bill holds. */
    public static DynamicObjectCollection queryAllotDetailBillList(String field, Object value) {
        QFilter filter = new QFilter(field, "=", value);
        filter.and(new QFilter("allotbill", "is not null", null));
        filter.and(new QFilter("allotbill", "!=", 0L));
        return new SWCDataServiceHelper("pcs_allotdetail").queryOriginalCollection("id,allotbill,allotbillstatus",
                new QFilter[] {filter});
    }
}
