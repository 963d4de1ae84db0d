/*
 * Stand-in for the payroll base library's formula helper: when a calculation element (an
 * accumulator, prefix AC) is renamed, the formulas that use its unique code show the new name.
 * A formula (hsas_formula) keeps its text with unique codes in uniquecodeexp, and the text shown
 * to users, with each element's name in brackets, in originalexp.
 */
package kd.swc.hsbp.business.cal.helper;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

public final class FormulaHelper {
    private static final Map<String, String> ENTITY_BY_PREFIX = Map.of("AC", "hsas_accumulator");

    /**
     * Compares the new names (by record id) with the stored ones; for each renamed record returns
     * unique code to new name, and puts unique code to old name into uniqueCodeRelMap.
     */
    public static Map<String, String> getChangeMap(Map<Long, String> dataMap, String prefix, Map<String, String> uniqueCodeRelMap) {
        Map<String, String> changeMap = new HashMap<>(16);
        if (dataMap.isEmpty()) {
            return changeMap;
        }
        SWCDataServiceHelper helper = new SWCDataServiceHelper(ENTITY_BY_PREFIX.get(prefix));
        for (DynamicObject stored : helper.queryOriginalCollection("id,name,uniquecode",
                new QFilter[] {new QFilter("id", "in", dataMap.keySet())})) {
            String newName = dataMap.get(stored.getLong("id"));
            String oldName = stored.getString("name");
            String uniqueCode = stored.getString("uniquecode");
            if (uniqueCode != null && newName != null && !newName.equals(oldName)) {
                changeMap.put(uniqueCode, newName);
                uniqueCodeRelMap.put(uniqueCode, oldName);
            }
        }
        return changeMap;
    }

    /** In every formula whose executable text uses a changed unique code, the old name in brackets becomes the new one. */
    public static void updateCalElementName(Map<String, String> changeMap, Map<String, String> uniqueCodeRelMap, String prefix) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_formula");
        for (Map.Entry<String, String> change : changeMap.entrySet()) {
            String uniqueCode = change.getKey();
            Pattern code = Pattern.compile("\\b" + Pattern.quote(uniqueCode) + "\\b");
            DynamicObject[] formulas = helper.query("id,originalexp,uniquecodeexp",
                    new QFilter[] {new QFilter("uniquecodeexp", "like", "%" + uniqueCode + "%")});
            for (DynamicObject formula : formulas) {
                String text = formula.getString("originalexp");
                if (text != null && code.matcher(formula.getString("uniquecodeexp")).find()) {
                    formula.set("originalexp", text.replace("[" + uniqueCodeRelMap.get(uniqueCode) + "]",
                            "[" + change.getValue() + "]"));
                }
            }
            helper.update(formulas);
        }
    }
}
