/*
 * Static helpers over salary file records. setAdminorgVid copies an administrative organization
 * from each file's employment relation onto the file's adminorg field, in memory only, as nothing
 * here saves it. getUseableSalaryCalsList works out which of the given organizations may use each
 * of the given calculation styles.
 */
package kd.swc.hsas.business.salaryfile;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * 薪资档案帮助类
 */
public final class SalaryFileHelper {
    /**
     * 按人员工作关系重新设置档案的行政组织（版本）：有组织版本时取版本，否则取行政组织
     */
    public static void setAdminorgVid(DynamicObject[] files) {
        for (DynamicObject file : files) {
            DynamicObject adminOrg = file.getDynamicObject("empposorgrel.adminorgvid");
            if (adminOrg == null) {
                adminOrg = file.getDynamicObject("empposorgrel.adminorg");
            }
            // When the relation gives neither field, the file keeps its current adminorg and is
            // never set to null.
            if (adminOrg != null) {
                file.set("adminorg", adminOrg);
            }
        }
    }

    /**
     * 算发薪方式id -> 可使用该方式的组织id（取自给定组织）
     */
    public static Map<Long, Set<Long>> getUseableSalaryCalsList(Set<Long> orgIds, Set<Long> styleIds) {
        // Style ids that no given org may use get no key, so get returns null for them.
        Map<Long, Set<Long>> result = new HashMap<>(styleIds.size());
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_salarycalcstyle");
        for (Long orgId : orgIds) {
            // The filter is rebuilt for each org because getBaseDataFilter narrows the query to
            // what that one org may use. A style returned for org 10 and for org 20 ends up as
            // {10, 20}.
            QFilter filter = new QFilter("id", "in", styleIds);
            filter.and(BaseDataServiceHelper.getBaseDataFilter("hsas_salarycalcstyle", orgId));
            for (DynamicObject style : helper.query("id", filter.toArray())) {
                result.computeIfAbsent(style.getLong("id"), k -> new HashSet<>()).add(orgId);
            }
        }
        return result;
    }
}
