/*
 * Stand-in for the payroll base library's permission service: the current user has every
 * organization unless the system property host.permorgs (org ids, comma-separated) narrows it,
 * and no data rule is set; the base data an org may use is the data it created. Payroll groups
 * are all granted unless host.payrollgrps (group ids, comma-separated) narrows them.
 */
package kd.swc.hsbp.business.servicehelper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;

public final class SWCPermissionServiceHelper {
    /** The app whose permissions are checked: the operation's "checkRightAppId" option, else the given app. */
    public static String getCheckRightAppId(AbstractValidator validator, String appId) {
        return validator.getOption().getVariableValue("checkRightAppId", appId);
    }

    public static QFilter getDataRuleForBdProp(String appId, String entity, String property) {
        return null;
    }

    public static HasPermOrgResult getPermOrgs(String appId, String entity, String permItemId) {
        List<Long> ids = idsOf("host.permorgs");
        return new HasPermOrgResult(ids == null, ids == null ? new ArrayList<>() : ids);
    }

    /** The payroll groups the user may use for the permission item: null for every group, else the narrowed set. */
    public static Set<Long> getPermPayrollGroups(String appId, String permItemId) {
        List<Long> ids = idsOf("host.payrollgrps");
        return ids == null ? null : new HashSet<>(ids);
    }

    private static List<Long> idsOf(String property) {
        String value = System.getProperty(property);
        if (value == null || value.trim().isEmpty()) {
            return null;
        }
        List<Long> ids = new ArrayList<>();
        for (String id : value.split(",")) {
            if (!id.trim().isEmpty()) {
                ids.add(Long.parseLong(id.trim()));
            }
        }
        return ids;
    }

    /** The admin orgs the user may use for the permission item: null for every org, else the narrowed list. */
    public static Set<Long> getAdminOrgSetByPermItem(long userId, String appId, String entity, String permItemId, String orgField) {
        HasPermOrgResult orgs = getPermOrgs(appId, entity, permItemId);
        return orgs.hasAllOrgPerm() ? null : new HashSet<>(orgs.getHasPermOrgs());
    }

    public static QFilter getBaseDataFilter(String entityNumber, Long orgId) {
        return new QFilter("createorg.id", "=", orgId == null ? 0L : orgId);
    }
}
