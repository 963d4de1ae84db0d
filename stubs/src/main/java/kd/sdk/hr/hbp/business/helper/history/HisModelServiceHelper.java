/*
 * Stand-in for the HR base library's history model service (SDK): the system's latest end date
 * of a version.
 */
package kd.sdk.hr.hbp.business.helper.history;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;

public final class HisModelServiceHelper {
    public static Date getSysMaxEffEndDate() {
        return DynamicObject.toDate("2999-12-31");
    }
}
