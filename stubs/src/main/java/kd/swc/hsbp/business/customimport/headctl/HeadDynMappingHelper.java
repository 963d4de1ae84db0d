/*
 * Stand-in for the payroll base library's custom import header mapping: the import fields of a
 * match type (hsbp_bizdataimpfield: matchtype, name, fieldgroup), the required fields of a
 * template and the check that a template's entries (entryentity.impfield) map whole field groups.
 */
package kd.swc.hsbp.business.customimport.headctl;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

public final class HeadDynMappingHelper {
    private static final String[][] MUST_FIELDS = {{"number", "编码"}, {"name", "名称"}, {"matchtype", "匹配类型"}};

    /** Field id → field, for the match type. */
    public static Map<Long, BizDataImpField> queryCustomDataImportField(String matchType) {
        Map<Long, BizDataImpField> fields = new LinkedHashMap<>(16);
        for (DynamicObject row : new SWCDataServiceHelper("hsbp_bizdataimpfield").queryOriginalCollection(
            "id,name,fieldgroup", new QFilter[] {new QFilter("matchtype", "=", matchType)})) {
            fields.put(row.getLong("id"), new BizDataImpField(row.getLong("id"), row.getString("name"), row.getString("fieldgroup")));
        }
        return fields;
    }

    /** A message for each required field of the template that is empty, except the fields named. */
    public static List<String> validateMust(DynamicObject template, Set<String> exceptFields) {
        List<String> msgs = new ArrayList<>(MUST_FIELDS.length + 1);
        for (String[] field : MUST_FIELDS) {
            Object value = template.get(field[0]);
            if ((exceptFields == null || !exceptFields.contains(field[0])) && (value == null || value.toString().trim().isEmpty())) {
                msgs.add(ResManager.loadKDString("请填写“{0}”。", "HeadDynMappingHelper_0", "swc-hsbp-business", field[1]));
            }
        }
        if (template.getDynamicObjectCollection("entryentity").isEmpty()) {
            msgs.add(ResManager.loadKDString("请至少添加一个导入字段。", "HeadDynMappingHelper_1", "swc-hsbp-business"));
        }
        return msgs;
    }

    /**
     * Null when every entry maps a field of the match type and each field group the entries touch
     * is mapped whole; else the message naming the first field that is foreign or missing.
     */
    public static String validateGroupInEntries(DynamicObject template, Map<Long, BizDataImpField> impFieldMap) {
        if (impFieldMap == null) {
            return null;
        }
        Set<Long> mapped = new LinkedHashSet<>();
        int row = 0;
        for (DynamicObject entry : template.getDynamicObjectCollection("entryentity")) {
            long fieldId = entry.getLong("impfield");
            row++;
            if (!impFieldMap.containsKey(fieldId)) {
                return ResManager.loadKDString("第{0}行的导入字段不属于所选的匹配类型。", "HeadDynMappingHelper_2", "swc-hsbp-business",
                    String.valueOf(row));
            }
            mapped.add(fieldId);
        }
        Set<String> groups = new LinkedHashSet<>();
        mapped.forEach(id -> groups.add(impFieldMap.get(id).getGroup()));
        for (BizDataImpField field : impFieldMap.values()) {
            if (field.getGroup() != null && groups.contains(field.getGroup()) && !mapped.contains(field.getId())) {
                return ResManager.loadKDString("导入字段“{0}”与同组字段须一并添加。", "HeadDynMappingHelper_3", "swc-hsbp-business",
                    field.getName());
            }
        }
        return null;
    }
}
