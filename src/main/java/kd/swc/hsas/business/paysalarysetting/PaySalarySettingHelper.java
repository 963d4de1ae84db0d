/*
 * Collects, for each payroll group, the salary items flagged as payout items in all versions of
 * the calculation rules its payroll scenes use. Scenes are queried once, then each scene runs one
 * calculation rule query.
 */
package kd.swc.hsas.business.paysalarysetting;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * 薪资发放设置帮助类
 */
public final class PaySalarySettingHelper {
    /**
     * 薪资核算组id -> 其算薪场景的计算规则所有版本中标记为实发的薪酬项目id
     */
    public static Map<Long, Set<Long>> getPayRollGroupAndItemMap(Set<Long> payRollGroupIds) {
        Map<Long, Set<Long>> result = new HashMap<>(payRollGroupIds.size());
        DynamicObject[] scenes = new SWCDataServiceHelper("hsas_payrollscene")
            .query("payrollgroup,calrule", new QFilter("payrollgroup.id", "in", payRollGroupIds).toArray());
        SWCDataServiceHelper calRuleHelper = new SWCDataServiceHelper("hsas_calrule");
        for (DynamicObject scene : scenes) {
            long calRuleId = scene.getLong("calrule.id");
            // Matching by id or boid takes the rule row itself plus every row whose boid is that
            // id; e.g. rule 7 also picks rows with boid 7.
            QFilter filter = new QFilter("id", "=", calRuleId).or("boid", "=", calRuleId);
            // Created before the item loop, so a group whose rules flag no payout item still maps
            // to an empty set, and several scenes of one group share one set.
            Set<Long> items = result.computeIfAbsent(scene.getLong("payrollgroup.id"), k -> new HashSet<>());
            for (DynamicObject calRule : calRuleHelper.query("calruleitementry", filter.toArray())) {
                for (DynamicObject entry : calRule.getDynamicObjectCollection("calruleitementry")) {
                    if (entry.getBoolean("ispayoutitem")) {
                        items.add(entry.getLong("salaryitem.id"));
                    }
                }
            }
        }
        return result;
    }
}
