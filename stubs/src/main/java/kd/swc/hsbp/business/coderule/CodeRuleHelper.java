/*
 * Stand-in for the payroll base library's code rule service: numbers come from a counter per entity
 * kept in the store's coderule entity ({entity, prefix, seq}); a code rule failure is a KDException
 * whose error code starts with "coderule".
 */
package kd.swc.hsbp.business.coderule;

import java.util.List;

import host.Query;
import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;

public final class CodeRuleHelper {
    /** The next number of the entity's code rule: its prefix and its counter, five digits. */
    public static String getNumber(String entityNumber) {
        List<DynamicObject> rules = Query.records("coderule", new QFilter[] {new QFilter("entity", "=", entityNumber)}, null);
        DynamicObject rule = rules.isEmpty() ? new DynamicObject(new DynamicObjectType("coderule")) : rules.get(0);
        if (rules.isEmpty()) {
            rule.set("entity", entityNumber);
            rule.set("prefix", entityNumber.toUpperCase().replace("HSAS_", ""));
        }
        long seq = rule.getLong("seq") + 1;
        rule.set("seq", seq);
        Store.save(rule);
        return rule.getString("prefix") + String.format("%05d", seq);
    }

    /** The message of a code rule failure, or null when the exception is something else. */
    public static String getCodeRuleExceptionInfo(Exception exception) {
        if (exception instanceof KDException && ((KDException) exception).getErrorCode().getCode() != null
                && ((KDException) exception).getErrorCode().getCode().startsWith("coderule")) {
            return exception.getMessage();
        }
        return null;
    }
}
