/*
 * Migration templates: the applicable scene of a template (by the task type it writes and whether
 * one period takes several runs), the fixed fields of a scene (hsas_fixedfield, whose
 * applicablescene and defaultmustinput list scene codes as ",1,3,"), the items that entries name
 * by number, and the Excel column of an entry.
 */
package kd.swc.hsas.business.migrationtpl;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

public final class MigrationTemplateHelper {
    /** 常规/追加薪资核算 */
    public static final String SCENE_NORMAL = "1";
    /** 其他任务类型，一期一次 */
    public static final String SCENE_ONCE = "2";
    /** 其他任务类型，一期多次 */
    public static final String SCENE_MULTI = "3";

    public static String buildApplicableScene(String writeTaskType, boolean isMulTimeOnePeriod) {
        if ("0".equals(writeTaskType)) {
            return SCENE_NORMAL;
        }
        return isMulTimeOnePeriod ? SCENE_MULTI : SCENE_ONCE;
    }

    /** "1" when the scene is among the scenes that the field's default must-input lists, else "0". */
    public static String convertMustInputValue(String defaultMustInput, String applicableScene) {
        return defaultMustInput != null && ("," + defaultMustInput + ",").contains("," + applicableScene + ",") ? "1" : "0";
    }

    /**
     * Item by the value of keyField, for the values given: its id, number, name, dataTypeId and
     * itemType. With an org, only items of that org (createorg) or of none.
     */
    public static Map<String, Map<String, Object>> getItemParamMap(String keyField, List<String> values, String itemType,
        String entityNumber, QFilter extFilter, Long orgId) {
        Map<String, Map<String, Object>> result = new HashMap<>(values.size());
        if (values.isEmpty()) {
            return result;
        }
        QFilter filter = new QFilter(keyField, "in", values);
        if (extFilter != null) {
            filter.and(extFilter);
        }
        for (DynamicObject item : new SWCDataServiceHelper(entityNumber)
            .queryOriginalCollection("id,number,name,datatype.id,createorg.id," + keyField, new QFilter[] {filter})) {
            long itemOrgId = item.getLong("createorg.id");
            if (orgId == null || itemOrgId == 0L || itemOrgId == orgId) {
                Map<String, Object> param = toParam(item);
                param.put("itemType", itemType);
                result.put(item.getString(keyField), param);
            }
        }
        return result;
    }

    /** The fixed fields of the scene by number: id, number, name, dataTypeId and defaultmustinput. */
    public static Map<String, Map<String, Object>> queryAllFixedFieldMapGroupByNumber(String applicableScene) {
        Map<String, Map<String, Object>> result = new HashMap<>(16);
        for (DynamicObject field : new SWCDataServiceHelper("hsas_fixedfield").queryOriginalCollection(
            "id,number,name,datatype.id,applicablescene,defaultmustinput", new QFilter[] {new QFilter("applicablescene", "like",
                "%," + applicableScene + ",%")})) {
            Map<String, Object> param = toParam(field);
            param.put("defaultmustinput", field.getString("defaultmustinput"));
            result.put(field.getString("number"), param);
        }
        return result;
    }

    private static Map<String, Object> toParam(DynamicObject item) {
        Map<String, Object> param = new HashMap<>(8);
        param.put("id", item.getLong("id"));
        param.put("number", item.getString("number"));
        param.put("name", item.getString("name"));
        param.put("dataTypeId", item.getLong("datatype.id"));
        return param;
    }

    /** The Excel column of the index from 0: A … Z, AA, AB, … */
    public static String indexToLetter(int index) {
        StringBuilder letters = new StringBuilder();
        for (int i = index; i >= 0; i = i / 26 - 1) {
            letters.insert(0, (char) ('A' + i % 26));
        }
        return letters.toString();
    }
}
