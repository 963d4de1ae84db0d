/*
 * Stand-in for the payroll base library's time-version helper. A business object (boid = its id,
 * iscurrentversion "1") holds the values in force; its versions (iscurrentversion "0", boid the
 * object's id) each cover bsed to bsled, data status "1" in force, "0" ended, "-3" not yet in force,
 * "-2" replaced.
 */
package kd.swc.hsbp.business.historynew;

import java.util.Date;

import host.Query;
import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.api.HrApiResponse;
import kd.hr.hbp.common.model.history.param.HisCreateVersionReturnData;
import kd.sdk.hr.hbp.business.helper.history.HisModelServiceHelper;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;

public final class BaseDataHisHelper {
    /** Narrows the filter to business objects (the current rows). */
    public static void addHisCurrFilter(QFilter filter) {
        filter.and("iscurrentversion", "=", "1");
    }

    /** Narrows the filter to versions. */
    public static void addHisVerFilter(QFilter filter) {
        filter.and("iscurrentversion", "=", "0");
    }

    /**
     * Stores each record as a new version of its business object from its bsed: later versions
     * are replaced, the one running at bsed ends the day before, and a version already in force
     * carries its values onto the business object.
     */
    public static HrApiResponse<HisCreateVersionReturnData> saveTimeVersion(DynamicObject[] versions, boolean check) {
        Date today = new Date();
        for (DynamicObject version : versions) {
            String entity = version.getDataEntityType().getName();
            long boid = version.getLong("boid");
            Date bsed = version.getDate("bsed");
            if (boid == 0L || bsed == null) {
                return HrApiResponse.fail("version without business object or effective date: " + version.getPkValue());
            }
            boolean inForce = !bsed.after(today);
            QFilter filter = new QFilter("boid", "=", boid).and("datastatus", "in", new String[] {"1", "0", "-3"});
            addHisVerFilter(filter);
            for (DynamicObject old : Query.records(entity, filter.toArray(), null)) {
                if (!old.getDate("bsed").before(bsed)) {
                    old.set("datastatus", "-2");
                } else if (old.getDate("bsled") == null || !old.getDate("bsled").before(bsed)) {
                    old.set("bsled", SWCDateTimeUtils.addDay(bsed, -1L));
                    if (inForce) {
                        old.set("datastatus", "0");
                    }
                }
                Store.save(old);
            }
            DynamicObject created1 = version.copy();
            created1.setPkValue(Store.nextId());
            created1.set("iscurrentversion", "0");
            created1.set("datastatus", inForce ? "1" : "-3");
            if (created1.getDate("bsled") == null) {
                created1.set("bsled", HisModelServiceHelper.getSysMaxEffEndDate());
            }
            Store.save(created1);
            DynamicObject bo = Store.load(entity, boid);
            if (inForce && bo != null) {
                for (String key : created1.getValues().keySet()) {
                    if (!"id".equals(key) && !"iscurrentversion".equals(key)) {
                        bo.set(key, created1.get(key));
                    }
                }
                bo.set("sourcevid", created1.getPkValue());
                Store.save(bo);
            }
        }
        return HrApiResponse.success();
    }
}
