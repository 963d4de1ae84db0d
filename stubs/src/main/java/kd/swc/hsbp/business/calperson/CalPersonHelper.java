/*
 * Stand-in for the payroll base library's calculation person helper: the proration records
 * (hsas_calpersonproration) of calculation persons on the in-memory store.
 */
package kd.swc.hsbp.business.calperson;

import java.util.List;

import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

public final class CalPersonHelper {
    public static void deleteProration(List<Long> calPersonIds) {
        new SWCDataServiceHelper("hsas_calpersonproration").deleteByFilter(new QFilter[] {new QFilter("calpersonid", "in", calPersonIds)});
    }
}
