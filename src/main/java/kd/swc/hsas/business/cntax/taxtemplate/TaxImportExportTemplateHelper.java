/*
 * Groups individual income tax import and export templates by a scene key, and finds which
 * templates users have set as their default. The scene key joins template type, scene type, scene,
 * tax group and tax category with underscores. queryByScene collects the keys of the given
 * templates, reads every enabled stored template (or only the default ones) in id order, and keeps
 * those whose key is among them. A scene name is the scene prefixed with export for type "2" and
 * import otherwise.
 */
package kd.swc.hsas.business.cntax.taxtemplate;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * 个税导入导出模板（hsas_taxtemplate）：按场景分组、缺省模板、用户缺省模板
 */
public final class TaxImportExportTemplateHelper {

    private static final String ENTITY = "hsas_taxtemplate";

    /** 用户设置的个税缺省模板：user、template */
    private static final String USER_DEFAULT_ENTITY = "hsas_usertaxdefaulttpl";

    /**
     * 场景key：模板类型、场景类型、场景、个税分组、个税种类
     */
    public static String getSceneKey(DynamicObject template) {
        // The scene passes through plain, so a referenced scene adds its primary key and a plain
        // value adds its text. A null part concatenates as "null". Example: type "1", scene type
        // "2", scene pk 5, group 10 and category 20 give "1_2_5_10_20".
        return template.getString("templatetype") + "_" + template.getString("scenetype") + "_" + plain(template.get("scene"))
                + "_" + template.getLong("taxgroup.id") + "_" + template.getLong("taxcategory.id");
    }

    /**
     * 给定模板所在场景中已启用的模板，按场景key分组
     */
    public static Map<String, List<DynamicObject>> getTaxTemplateByScene(List<DynamicObject> templates) {
        return queryByScene(templates, false);
    }

    /**
     * 给定模板所在场景中已启用的缺省模板，按场景key分组
     */
    public static Map<String, List<DynamicObject>> getDefaultTaxTemplateByScene(List<DynamicObject> templates) {
        return queryByScene(templates, true);
    }

    /**
     * The scene match happens in memory after the query. An empty input list still runs the query
     * and returns an empty map.
     */
    private static Map<String, List<DynamicObject>> queryByScene(List<DynamicObject> templates, boolean onlyDefault) {
        Map<String, List<DynamicObject>> result = new LinkedHashMap<>(16);
        Set<String> sceneKeys = new HashSet<>(templates.size());
        templates.forEach(template -> sceneKeys.add(getSceneKey(template)));
        QFilter filter = new QFilter("enable", "=", "1");
        if (onlyDefault) {
            filter.and(new QFilter("defaulttemplate", "=", "1"));
        }
        // Ordering by id keeps each group's list ascending, and the LinkedHashMap keeps the groups
        // in the order they are first met.
        for (DynamicObject stored : new SWCDataServiceHelper(ENTITY).query(
                "id,templatetype,scenetype,scene,taxgroup,taxcategory,defaulttemplate,issyspreset,enable", new QFilter[] {filter}, "id")) {
            String key = getSceneKey(stored);
            if (sceneKeys.contains(key)) {
                result.computeIfAbsent(key, k -> new ArrayList<>(10)).add(stored);
            }
        }
        return result;
    }

    /**
     * 场景名称：导入/导出加场景
     */
    public static String getTaxImportExportTemplateSceneName(DynamicObject template) {
        Object scene = template.get("scene");
        // A loaded scene contributes its name. Any other value contributes its text through plain.
        String sceneName = scene instanceof DynamicObject ? ((DynamicObject) scene).getString("name") : plain(scene);
        // A missing scene name adds nothing, so the result is just the import or export prefix.
        return ("2".equals(template.getString("templatetype")) ? "导出" : "导入") + (sceneName == null ? "" : sceneName);
    }

    /**
     * 给定模板中被用户设为个税缺省模板的模板id
     */
    public static Set<Long> getUserTaxDefaultTemplateById(List<Long> templateIds) {
        Set<Long> result = new HashSet<>(16);
        for (DynamicObject userDefault : new SWCDataServiceHelper(USER_DEFAULT_ENTITY).queryOriginalCollection("template.id",
                new QFilter[] {new QFilter("template.id", "in", templateIds)})) {
            // The set holds a template chosen by several users only once.
            result.add(userDefault.getLong("template.id"));
        }
        return result;
    }

    private static String plain(Object value) {
        return value instanceof DynamicObject ? String.valueOf(((DynamicObject) value).getPkValue()) : (value == null ? null : value.toString());
    }
}
