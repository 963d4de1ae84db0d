/*
 * Stand-in for the HR base library's base data configuration: whether an entity's data needs
 * audit. The system property host.audit lists the entities that do (comma-separated); none by
 * default.
 */
package kd.hr.hbp.business.util;

import java.util.Arrays;

public final class HRBaseDataConfigUtil {
    public static boolean getAudit(String entityNumber) {
        return Arrays.asList(System.getProperty("host.audit", "").split(",")).contains(entityNumber);
    }
}
