/*
 * Stand-in for the payroll base library's permission service: the base data an org may use is
 * the data it created.
 */
package kd.swc.hsbp.business.servicehelper;

import kd.bos.orm.query.QFilter;

public final class SWCPermissionServiceHelper {
    private SWCPermissionServiceHelper() {
    }

    public static QFilter getBaseDataFilter(String entityNumber, Long orgId) {
        return new QFilter("createorg.id", "=", orgId == null ? 0L : orgId);
    }
}
