/*
 * The data that a formula may use: the calculation elements of the stored entities below, each
 * with its unique code, number and name, as far as they serve the formula's country.
 */
package kd.swc.hsas.business.formula.helper;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

public final class FormulaDataServiceHelper {
    /** The entities of the elements a formula refers to, functions last. */
    private static final String[] ITEM_ENTITIES = {"hsbs_salaryitem", "hsbs_bizitem", "hsbs_supportitem",
        "hsbs_fetchitem", "hsas_accumulator", "hsas_datagrade", "hsbs_function"};

    /**
     * Entity → unique code → the element's id, number, name and uniquecode. appCacheKey and subKey
     * name the entry of the application cache the platform keeps these in; this version loads them
     * from the store on each call. An element of another country than the formula's is left out.
     */
    public static Map<String, Map<String, Map<String, Object>>> getAllItemDataForSubmit(DynamicObject formula,
        String appCacheKey, String subKey) {
        long countryId = formula.getLong("country.id");
        Map<String, Map<String, Map<String, Object>>> dataMap = new LinkedHashMap<>(ITEM_ENTITIES.length);
        for (String entity : ITEM_ENTITIES) {
            Map<String, Map<String, Object>> items = new HashMap<>(16);
            for (DynamicObject item : new SWCDataServiceHelper(entity)
                .queryOriginalCollection("id,number,name,uniquecode,country.id", null)) {
                long itemCountryId = item.getLong("country.id");
                String uniqueCode = item.getString("uniquecode");
                if (uniqueCode == null || uniqueCode.isEmpty() || itemCountryId != 0L && itemCountryId != countryId) {
                    continue;
                }
                Map<String, Object> data = new HashMap<>(4);
                data.put("id", item.getLong("id"));
                data.put("number", item.getString("number"));
                data.put("name", item.getString("name"));
                data.put("uniquecode", uniqueCode);
                items.put(uniqueCode, data);
            }
            dataMap.put(entity, items);
        }
        return dataMap;
    }
}
