/*
 * Stand-in for the host platform's code rule service: a rule is an enabled bos_coderule record
 * whose bizobject is the entity; recycled numbers are recorded in bos_coderulerecycle.
 */
package kd.bos.servicehelper.coderule;

import java.util.List;

import host.Query;
import host.Store;
import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;

public final class CodeRuleServiceHelper {
    public static CodeRuleInfo getCodeRule(String entityNumber, DynamicObject dataEntity, String orgId) {
        QFilter filter = new QFilter("bizobject", "=", entityNumber).and("enable", "=", "1");
        List<DynamicObject> rules = Query.records("bos_coderule", filter.toArray(), null);
        return rules.isEmpty() ? null : new CodeRuleInfo();
    }

    public static void recycleBatchNumber(String entityNumber, DynamicObject[] dataEntities, String orgId, String[] numbers) {
        for (String number : numbers) {
            DynamicObject recycled = new DynamicObject(new DynamicObjectType("bos_coderulerecycle"));
            recycled.set("bizobject", entityNumber);
            recycled.set("number", number);
            Store.save(recycled);
        }
    }
}
