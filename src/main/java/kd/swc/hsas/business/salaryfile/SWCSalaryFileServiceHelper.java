/*
 * Finds the pay settings and item-group configurations under an operation's salary files that are
 * not yet audited, grouped by entity name for callers to handle per entity.
 */
package kd.swc.hsas.business.salaryfile;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * 薪资档案关联数据服务
 */
public final class SWCSalaryFileServiceHelper {
    /** 挂在薪资档案下的多实体：发放设置、项目资格组配置 */
    private static final String[] MULTI_ENTITIES = {"hsas_paysetting", "hsas_itemgrpcfg"};

    /**
     * 操作中档案（id 及 boid）下未审核（状态不为 C）的关联数据id，按实体分组，无数据的实体不返回
     */
    public static Map<String, List<Long>> getSalaryFileMultiEntityPkIds(EndOperationTransactionArgs e) {
        Set<Long> fileIds = new HashSet<>(16);
        for (DynamicObject file : e.getDataEntities()) {
            fileIds.add(file.getLong("id"));
            // Adding both id and boid finds data tied either to the file row or to the record its
            // boid names.
            fileIds.add(file.getLong("boid"));
        }
        Map<String, List<Long>> result = new HashMap<>(MULTI_ENTITIES.length);
        for (String entity : MULTI_ENTITIES) {
            QFilter filter = new QFilter("salaryfile.id", "in", fileIds).and("status", "!=", "C");
            List<Long> ids = new ArrayList<>();
            for (DynamicObject dy : new SWCDataServiceHelper(entity).query("id", filter.toArray())) {
                ids.add(dy.getLong("id"));
            }
            // Entities with no matches are left out, so an empty map means nothing to handle.
            if (!ids.isEmpty()) {
                result.put(entity, ids);
            }
        }
        return result;
    }
}
