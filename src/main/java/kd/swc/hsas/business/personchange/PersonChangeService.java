/*
 * Abandons the person-change records made from given business data: it gathers the business data
 * ids, finds the matching changes of the given source not yet abandoned, sets their status to "0"
 * and updates them together.
 */
package kd.swc.hsas.business.personchange;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * 人员变动服务
 */
public class PersonChangeService {
    private static final String ABANDONED = "0";

    /**
     * 作废业务数据产生的人员变动：changeSource 为变动来源（2 业务数据），每项含 bizDataId；
     * 来源与业务数据相同且未作废的人员变动置为已作废（status "0"，同 PersonChangeAbandonOp）
     */
    public void abandonPersonChange(String changeSource, List<Map<String, Object>> personChangeList) {
        Set<Long> bizDataIds = new HashSet<>(personChangeList.size());
        for (Map<String, Object> personChange : personChangeList) {
            // Each item needs a numeric bizDataId; a missing or non-numeric value throws, and
            // repeated ids collapse in the set.
            bizDataIds.add(((Number) personChange.get("bizDataId")).longValue());
        }
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_personchange");
        // Excluding status "0" leaves records that are already abandoned untouched.
        QFilter filter = new QFilter("bizdataid", "in", bizDataIds).and("changesource", "=", changeSource)
                .and("status", "!=", ABANDONED);
        DynamicObject[] personChanges = helper.query("id,status", new QFilter[] {filter});
        for (DynamicObject personChange : personChanges) {
            personChange.set("status", ABANDONED);
        }
        helper.update(personChanges);
    }
}
