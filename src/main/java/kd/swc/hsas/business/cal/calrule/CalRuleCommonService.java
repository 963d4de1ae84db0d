/*
 * Compares calculation rules being imported with their stored copies. createInstanceForImport acts
 * only when the operate option carries the importtype variable; it then loads the stored
 * hsas_calrule rows of the imported ids into importDyMap once. checkFexFieldChangedWhenImport
 * compares the chosen fields of a row against that map without querying again. A null instance
 * means the operation is not an import, so a caller checks for null before comparing.
 */
package kd.swc.hsas.business.cal.calrule;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * 计算规则公共服务：导入时与库中已有数据比对
 */
public final class CalRuleCommonService {

    /** 导入数据对应的库中计算规则，按id */
    private final Map<Long, DynamicObject> importDyMap = new HashMap<>(16);

    private CalRuleCommonService() {
    }

    /**
     * 导入时创建实例并加载库中已有的计算规则；非导入时返回null
     */
    public static CalRuleCommonService createInstanceForImport(OperateOption option, ExtendedDataEntity[] dataEntities) {
        if (option == null || !option.containsVariable("importtype")) {
            return null;
        }
        CalRuleCommonService service = new CalRuleCommonService();
        Set<Long> ids = new HashSet<>(dataEntities.length);
        for (ExtendedDataEntity dataEntity : dataEntities) {
            long id = dataEntity.getDataEntity().getLong("id");
            // An id of 0 has no stored copy, so it is kept out of the query; the comparison later
            // finds nothing for it and reports it as unchanged.
            if (id != 0L) {
                ids.add(id);
            }
        }
        if (!ids.isEmpty()) {
            SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calrule");
            // Only these six properties are loaded, and they are the only stored values available
            // for the comparison.
            for (DynamicObject stored : helper.query("id,number,areatype,country,opentaxcal,status",
                    new QFilter[] {new QFilter("id", "in", ids)})) {
                service.importDyMap.put(stored.getLong("id"), stored);
            }
        }
        return service;
    }

    public Map<Long, DynamicObject> getImportDyMap() {
        return importDyMap;
    }

    /**
     * 导入数据的指定字段是否与库中已有数据不同；库中没有的数据视为未变更
     */
    public boolean checkFexFieldChangedWhenImport(ExtendedDataEntity dataEntity, Collection<String> fields) {
        DynamicObject data = dataEntity.getDataEntity();
        DynamicObject stored = importDyMap.get(data.getLong("id"));
        if (stored == null) {
            return false;
        }
        for (String field : fields) {
            // Both sides pass through plain, so a reference compares by its primary key. An
            // imported reference with pk 100 equals a stored reference with pk 100, and null
            // equals empty text.
            if (!Objects.equals(plain(data.get(field)), plain(stored.get(field)))) {
                return true;
            }
        }
        return false;
    }

    private static String plain(Object value) {
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        // Empty text becomes null, so a blank import value matches a missing stored value; every
        // other value compares by its toString text.
        return value == null || "".equals(value.toString()) ? null : value.toString();
    }
}
