/*
 * Sets one field to one value on every record listed in the map, entity by entity: each entity's
 * records are loaded by id, changed in memory and written back.
 */
package kd.swc.hsas.business.person;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * 人员数据批量操作
 */
public final class PersonHelper {
    /**
     * 实体 -> 数据id：把这些数据的字段 field 置为 value
     */
    public static void personListOperation(Map<String, List<Long>> entityPkIds, String field, Object value) {
        for (Map.Entry<String, List<Long>> entry : entityPkIds.entrySet()) {
            SWCDataServiceHelper helper = new SWCDataServiceHelper(entry.getKey());
            DynamicObject[] dys = helper.loadDynamicObjectArray(entry.getValue().toArray());
            for (DynamicObject dy : dys) {
                dy.set(field, value);
            }
            // One update call per entity, after all its records have been changed.
            helper.update(dys);
        }
    }
}
