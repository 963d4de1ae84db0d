/*
 * Checks a calculation rule or item group for formulas that use salary items the object does not
 * list. Each formula's text is scanned for the unique code of every salary item missing from the
 * entries, so a formula passes only when every item code it names is also an entry.
 */
package kd.swc.hsas.business.calitem;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * 算薪项目组/计算规则：计算公式依赖的薪酬项目
 */
public final class CalItemGroupHelper {

    /**
     * 校验分录中计算公式使用的薪酬项目是否都已添加到分录中。
     * 返回 公式名称 -> 缺少的薪酬项目唯一编码；缺少的编码也加入 uniqueCodeList（不重复）。
     */
    public static Map<String, List<String>> checkFormulaDependOnSItemIsExist(DynamicObject calObj, String entityKey,
            List<String> uniqueCodeList) {
        // Only hsas_calrule keeps its items in calruleitementry; any other entity key reads
        // entryentity.
        String entryKey = "hsas_calrule".equals(entityKey) ? "calruleitementry" : "entryentity";
        Map<String, List<String>> result = new LinkedHashMap<>(16);
        Set<Long> formulaIds = new HashSet<>(16);
        Set<Long> itemIds = new HashSet<>(16);
        for (DynamicObject entry : calObj.getDynamicObjectCollection(entryKey)) {
            itemIds.add(entry.getLong("salaryitem.id"));
            long formulaId = entry.getLong("formula.id");
            // An entry without a formula gives id 0 and is left out, so an object with no formulas
            // returns the empty map before any query.
            if (formulaId != 0L) {
                formulaIds.add(formulaId);
            }
        }
        if (formulaIds.isEmpty()) {
            return result;
        }
        DynamicObject[] formulas = new SWCDataServiceHelper("hsas_formula").query("id,name,uniquecodeexp",
                new QFilter[] {new QFilter("id", "in", formulaIds)});
        // All salary items that have a unique code are read, not only those of the formulas,
        // because which codes a formula uses is known only from its text.
        DynamicObject[] salaryItems = new SWCDataServiceHelper("hsbs_salaryitem").query("id,uniquecode",
                new QFilter[] {new QFilter("uniquecode", "is not null", null)});
        // The unique codes of the salary items that no entry holds, each as a whole word.
        Map<String, Pattern> absentCodes = new LinkedHashMap<>(16);
        for (DynamicObject salaryItem : salaryItems) {
            if (!itemIds.contains(salaryItem.getLong("id"))) {
                String code = salaryItem.getString("uniquecode");
                // Pattern.quote keeps regex symbols in a code literal, and the word bounds stop
                // partial matches: code A1 is not found inside A10 or XA1, but is found in A1+B2.
                absentCodes.put(code, Pattern.compile("\\b" + Pattern.quote(code) + "\\b"));
            }
        }
        for (DynamicObject formula : formulas) {
            String text = formula.getString("uniquecodeexp");
            // A formula with no unique-code expression is skipped and never reported.
            if (text == null) {
                continue;
            }
            List<String> missing = new ArrayList<>(10);
            for (Map.Entry<String, Pattern> absentCode : absentCodes.entrySet()) {
                String code = absentCode.getKey();
                if (absentCode.getValue().matcher(text).find()) {
                    missing.add(code);
                    if (!uniqueCodeList.contains(code)) {
                        uniqueCodeList.add(code);
                    }
                }
            }
            if (!missing.isEmpty()) {
                result.put(formula.getString("name"), missing);
            }
        }
        return result;
    }
}
