/*
 * Syncs salary calculation results to compensation and benefits inside the operation's
 * transaction. Entities are grouped by a business key built from organisation, payroll group,
 * scene, period type, rule, frequency, count and date range. It also collects org ids of rows
 * without a payroll group. The groups, those org ids, the first entity's property names and a JSON
 * item mapping taken from the option variable "itemCategoryMap" are passed to
 * CalResultSyncService.handleSyncData.
 */
package kd.swc.hsas.opplugin.web.calresult.sync;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.swc.hsas.business.calresult.sync.CalResultSyncService;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.opplugin.web.SWCDataBaseOp;

import org.apache.commons.collections.MapUtils;

/**
 * Description : 薪酬核算结果数据同步到薪酬福利
 */
public final class CalResultSyncSaveOp extends SWCDataBaseOp {

    private static final Log logger = LogFactory.getLog(CalResultSyncSaveOp.class);

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs args) {
        logger.info("CalResultSyncSaveOp.beginOperationTransaction begin");
        DynamicObject[] dataEntities = args.getDataEntities();
        // A null or empty selection returns without calling the sync service.
        if (dataEntities == null || dataEntities.length == 0) {
            logger.info("dataEntities is empty");
            return;
        }

        // 对核算本地数据进行业务主键归组，后面对各个组进行同步
        // key：业务主键
        // value：业务主键相同的一部分核算结果
        Map<String, List<DynamicObject>> taskMap = new HashMap<>(16);
        List<DynamicObject> tempList = null;
        String bizKey = null;
        // 没有选核算组的数据所属的组织
        Set<Long> orgIdSet = new HashSet<>(16);
        // Property names come from the first entity only, so all selected entities are expected to
        // share that entity type.
        List<String> propertyKeys = dataEntities[0].getDataEntityType().getProperties().stream()
            .map(prop -> prop.getName()).collect(Collectors.toList());
        for (DynamicObject dataEntity : dataEntities) {
            bizKey = getBizKey(dataEntity);
            tempList = taskMap.get(bizKey);
            // The first entity seen for a key creates that key's list, so entries keep their input
            // order within each group.
            if (tempList == null) {
                tempList = new ArrayList<>(10);
                taskMap.put(bizKey, tempList);
            }
            tempList.add(dataEntity);

            // A row with no payroll group adds its org id to the set, and duplicate orgs are
            // merged by the set.
            if (dataEntity.getDynamicObject("payrollgroup") == null) {
                orgIdSet.add(dataEntity.getLong("org.id"));
            }
        }

        // 核算项目映射配置，JSON 格式
        Map<String, String> variables = getOption().getVariables();
        // The variable is null when no option entry was set, and empty when the parameter was
        // unconfigured upstream.
        String itemCategoryMapStr = MapUtils.getString(variables, "itemCategoryMap");
        logger.info("itemCategoryMapStr is {}", itemCategoryMapStr);
        Map<String, Map<String, String>> itemCategoryMap = new HashMap<>(16);
        // With a null or empty string the mapping stays an empty map instead of being parsed.
        if (SWCStringUtils.isNotEmpty(itemCategoryMapStr)) {
            // The JSON is parsed as an untyped Map and assigned to the nested-map type without a
            // check.
            itemCategoryMap = SerializationUtils.fromJsonString(itemCategoryMapStr, Map.class);
        }
        logger.info("taskMap size is {}", taskMap.size());
        CalResultSyncService calResultSyncService = new CalResultSyncService();
        calResultSyncService.handleSyncData(itemCategoryMap, taskMap, orgIdSet, propertyKeys);
        logger.info("CalResultSyncSaveOp.beginOperationTransaction end");

    }

    private String getBizKey(DynamicObject obj) {
        // Joins the fields with "@": org 100, group 200, scene 300, period type 4, rule 5,
        // frequency 6 and count 1 give "100@200@300@4@5@6@1@" followed by the start and end dates'
        // toString text. Rows equal in all nine fields share one group.
        return obj.getLong("org.id") + "@" + obj.getLong("payrollgroup.id") + "@" + obj.getLong("payrollscene.id")
            + "@" + obj.getLong("periodtype.id") + "@" + obj.getLong("calrule.id") + "@"
            + obj.getLong("calfrequency.id") + "@" + obj.getInt("calcount") + "@" + obj.getDate("startdate") + "@"
            + obj.getDate("enddate");
    }
}
