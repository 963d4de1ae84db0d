/*
 * Stand-in for the payroll base library's permission service: the current user has every
 * organization unless the system property host.permorgs (org ids, comma-separated) narrows it,
 * and no data rule is set; the base data an org may use is the data it created.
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
        String orgs = System.getProperty("host.permorgs");
        if (orgs == null || orgs.trim().isEmpty()) {
            return new HasPermOrgResult(true, new ArrayList<>());
        }
        List<Long> ids = new ArrayList<>();
        for (String id : orgs.split(",")) {
            ids.add(Long.parseLong(id.trim()));
        }
        return new HasPermOrgResult(false, ids);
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
