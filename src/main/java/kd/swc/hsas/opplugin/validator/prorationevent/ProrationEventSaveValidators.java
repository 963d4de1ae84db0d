/*
 * Validates proration event rows before they are saved. Every row is checked for required fields,
 * for a proration date no earlier than its salary file's earliest effective date, and for whether
 * a stored row may still be edited. Rows that pass go on to import checks unless the "save" option
 * variable is "true". Those checks use the user's permitted salary files, the generation rules
 * that each file's organization may use, and the stored active events with the same keys. Rows
 * that clear every check get their proration type and items copied from the matching rule entry,
 * and failures are recorded per row without stopping the other rows.
 */
package kd.swc.hsas.opplugin.validator.prorationevent;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.service.IBaseDataService;
import kd.bos.service.ServiceFactory;
import kd.swc.hsas.business.prorationevent.ProrationEventUtils;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.opplugin.validator.SWCDataBaseValidator;

public class ProrationEventSaveValidators extends SWCDataBaseValidator {

    private static Log logger = LogFactory.getLog(ProrationEventSaveValidators.class);

    @Override
    public void validate() {
        super.validate();

        ExtendedDataEntity[] dataEntities = this.getDataEntities();

        Map<String, String> variables = this.getOption().getVariables();
        // The "save" variable decides whether the import checks run.
        String isSave = variables.get("save");

        // A missing variable, or any value other than "true", leaves isImport true, so the import
        // checks run by default.
        boolean isImport = true;
        if (StringUtils.equals(isSave, Boolean.TRUE.toString())) {
            isImport = false;
        }
        // 数据库中已存在的数据，用于修改状态相关校验
        Map<Long, DynamicObject> dbExistDataMap = getDbExistDataMap(dataEntities);

        List<ExtendedDataEntity> dataList = new ArrayList<>(10);

        // 空校验、分段日期校验、状态相关校验
        for (ExtendedDataEntity dataEntity : dataEntities) {

            // checkIsEmpty returns true on failure, while the other two checks return true on
            // success. Each check adds its own error, and only the first failing check reports for
            // a row.
            if (checkIsEmpty(dataEntity, dataEntity.getDataEntity())) {
                continue;
            }

            if (!checkProrationDate(dataEntity)) {
                continue;
            }

            if (!checkIsCanModify(dbExistDataMap, dataEntity)) {
                continue;
            }

            dataList.add(dataEntity);
        }

        // Only rows that passed all three checks reach here. Their salary file, rule, change
        // reason and date are therefore filled, which the import lookups rely on.
        if (isImport) {
            checkImportData(dataList);
        }
    }

    // 根据生成规则+档案+变动原因+分段日期 获取重复数据
    private Map<String, DynamicObject> getRepeatDataMap(Set<Long> genRuleIdSet, Set<Long> fileIdSet,
                                                        Set<Long> reasonIdSet, Set<Date> prorationDateSet, Set<Long> idSet) {
        // Each set is matched on its own, so the query can return an event that pairs one row's
        // file with another row's reason. Exact matching is left to the caller, which compares
        // getMapKey keys.
        QFilter filter = new QFilter("salaryfile.id", "in", fileIdSet);
        filter.and("prorationgenrule.id", "in", genRuleIdSet);
        filter.and("changereason.id", "in", reasonIdSet);
        // Excluding the batch's own ids keeps an edited event from matching its stored copy.
        filter.and("id", "not in", idSet);// 排除自身
        filter.and("eventstatus", "=", "1");
        QFilter dateFilter = null;
        // Builds one OR of equality filters, one per distinct date. The set is never empty here
        // because every row passed the required date check, so dateFilter is not null when it is
        // added.
        for (Date temp : prorationDateSet){
            if (dateFilter == null) {
                dateFilter = new QFilter("prorationdate","=",temp);
            }else {
                dateFilter.or("prorationdate", "=",temp);
            }
        }

        filter.and(dateFilter);

        return ProrationEventUtils.getProrationEventMap(filter);
    }

    // 获取用户有权限的薪资档案
    private Map<Long, Long> getHasPermsFileData(Set<Long> fileIdSet) {
        logger.info("getHasPermsFileData start");
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_salaryfile");
        String checkRightAppId = SWCPermissionServiceHelper.getCheckRightAppId(this,"/UHMBBGZQ65X");

        QFilter filter = new QFilter("id", "in", fileIdSet);
        logger.info("getDataRuleForBdProp start");
        // 追加数据规则：分段事件中档案类型的基础资料属性过滤条件
        QFilter dataFilter = SWCPermissionServiceHelper.getDataRuleForBdProp(checkRightAppId,
                "hsas_prorationevent", "salaryfile");
        // A null data rule adds no restriction, so the files are then limited only by id and
        // organization.
        if (dataFilter != null) {
            filter.and(dataFilter);
        }
        logger.info("getDataRuleForBdProp end");
        logger.info("getPermOrgs start");
        HasPermOrgResult hasPermOrgResult = SWCPermissionServiceHelper.getPermOrgs(checkRightAppId, "hsas_prorationevent", "47150e89000000ac");
        logger.info("getPermOrgs end");
        // Organizations are restricted only when the user lacks all-organization permission, and a
        // null result adds no organization filter.
        if (null != hasPermOrgResult && !hasPermOrgResult.hasAllOrgPerm()) {
            filter.and(new QFilter("org.id", "in", hasPermOrgResult.getHasPermOrgs()));
        }

        DynamicObjectCollection result = helper.queryOriginalCollection("id,org.id", new QFilter[]{filter});

        logger.info("getHasPermsFileData end");
        // Maps salary file id to organization id. A file missing from this map is out of the
        // user's permission, and its rows are rejected in checkImportData.
        return result.stream().collect(Collectors.toMap(e -> e.getLong("id"), e -> e.getLong("org.id")));
    }

    // 导入数据校验
    private void checkImportData(List<ExtendedDataEntity> dataEntities) {
        logger.info("checkImportData start");

        if (dataEntities.size() == 0) {
            return;
        }

        Map<String, List<ExtendedDataEntity>> dataEntityMap = new HashMap<>(dataEntities.size());

        Set<Long> genRuleIdSet = new HashSet<>(dataEntities.size());
        Set<Long> fileIdSet = new HashSet<>(dataEntities.size());
        Set<Long> reasonIdSet = new HashSet<>(dataEntities.size());
        Set<Date> prorationDateSet = new HashSet<>(dataEntities.size());
        Set<Long> idSet = new HashSet<>(dataEntities.size());

        List<ExtendedDataEntity> tempList = null;
        String mapKey = null;
        // 按键分组，用于本文件中重复数据校验
        for (ExtendedDataEntity entity : dataEntities) {
            genRuleIdSet.add(entity.getDataEntity().getLong("prorationgenrule.id"));
            fileIdSet.add(entity.getDataEntity().getLong("salaryfile.id"));
            reasonIdSet.add(entity.getDataEntity().getLong("changereason.id"));
            prorationDateSet.add(entity.getDataEntity().getDate("prorationdate"));
            idSet.add(entity.getDataEntity().getLong("id"));

            // Rows with the same key share one list, so the list size later gives the number of
            // in-file duplicates.
            mapKey = ProrationEventUtils.getMapKey(entity.getDataEntity());
            tempList = dataEntityMap.get(mapKey);
            if (tempList == null) {
                tempList = new ArrayList<>(10);
                dataEntityMap.put(mapKey, tempList);
            }
            tempList.add(entity);
        }
        Map<Long, Long> hasPermsFileMap = getHasPermsFileData(fileIdSet);

        Map<String, DynamicObject> eventMap = new HashMap<>(16);
        Map<Long, Map<Long, DynamicObject>> genRuleEntryMap = new HashMap<>(dataEntities.size());
        Map<Long, DynamicObject> genRuleMap = new HashMap<>(16);
        Map<Long, Set<Long>> orgGenRuleIdMap = new HashMap<>(16);
        // When no file is permitted, the lookups are skipped and the maps stay empty. Every row
        // then fails the permission check first, so the empty maps are never read.
        if (hasPermsFileMap.size() > 0) {
            logger.info("getRepeatDataMap start");
            eventMap = getRepeatDataMap(genRuleIdSet, hasPermsFileMap.keySet(), reasonIdSet,
                    prorationDateSet, idSet);
            logger.info("getRepeatDataMap end");
            // Also fills genRuleEntryMap with each rule's entries keyed by change reason, which is
            // read below.
            genRuleMap = getProrationGenRuleData(genRuleIdSet, genRuleEntryMap, hasPermsFileMap);
            logger.info("getProrationGenRuleData end");
            orgGenRuleIdMap = getOrgUsableGenRuleIds(genRuleIdSet, hasPermsFileMap);
        }
        Map<Long, DynamicObject> tempEntryMap = null;
        DynamicObject prorationEvent = null;
        DynamicObject genRuleObj = null;
        DynamicObject entryObj = null;
        // 写入分段类型、分段项目
        for (ExtendedDataEntity entity : dataEntities) {
            prorationEvent = entity.getDataEntity();

            if (!hasPermsFileMap.containsKey(prorationEvent.getLong("salaryfile.id"))) {
                String errorMsg = ResManager.loadKDString("薪资档案不在用户权限内，请检查权限后再导入数据。",
                        "ProrationEventValidators_9", "swc-hsas-opplugin");
                addErrorMessage(entity, errorMsg);
                continue;
            }

            genRuleObj = genRuleMap.get(prorationEvent.getLong("prorationgenrule.id"));
            // A rule is rejected when it was not among the requested ids or is not usable by the
            // organization of this row's salary file.
            if (genRuleObj == null || !orgGenRuleIdMap.get(hasPermsFileMap.get(prorationEvent.getLong("salaryfile.id")))
                    .contains(prorationEvent.getLong("prorationgenrule.id"))) {
                String errorMsg = ResManager.loadKDString("薪资档案的算发薪管理组织与分段事件生成规则的使用组织不一致，请重新检查后再导入数据。",
                        "ProrationEventValidators_2", "swc-hsas-opplugin");
                addErrorMessage(entity, errorMsg);
                continue;
            }

            if (genRuleObj.getLong("country.id") != prorationEvent.getLong("salaryfile.payrollregion.id")) {
                String errorMsg = ResManager.loadKDString("薪资档案的发薪管理属地与分段事件生成规则的国家/地区不一致，请重新检查后再导入数据。",
                        "ProrationEventValidators_1", "swc-hsas-opplugin");
                addErrorMessage(entity, errorMsg);
                continue;
            }

            tempEntryMap = genRuleEntryMap.get(prorationEvent.getLong("prorationgenrule.id"));
            // Looks up the rule entry for this row's change reason. That entry is the source of
            // the proration type and items written below.
            entryObj = tempEntryMap.get(prorationEvent.getLong("changereason.id"));
            if (entryObj == null) {
                String errorMsg = ResManager.loadKDString("变动原因与分段事件生成规则内规则设置的数据不匹配，请重新检查后再导入数据。",
                        "ProrationEventValidators_3", "swc-hsas-opplugin");
                addErrorMessage(entity, errorMsg);
                continue;
            }

            tempList = dataEntityMap.get(ProrationEventUtils.getMapKey(prorationEvent));

            // Every row in a group larger than one is rejected with the group size. For example,
            // three rows sharing a key each get the message with 3, so none of the three is
            // imported.
            if (tempList != null && tempList.size() > 1) {
                String errorMsg = ResManager.loadKDString("当前薪资档案、分段日期、分段事件生成规则和变动原因在文件中存在{0}条数据重复，请重新检查后再导入数据。",
                        "ProrationEventValidators_14", "swc-hsas-opplugin");
                addErrorMessage(entity, MessageFormat.format(errorMsg, tempList.size()));
                continue;
            }

            // eventMap holds stored active events keyed the same way, so a hit means this exact
            // combination already exists outside the batch.
            if (eventMap.containsKey(ProrationEventUtils.getMapKey(prorationEvent))) {
                String errorMsg = ResManager.loadKDString("已存在相同“档案”、“分段日期”、“变动原因”，“分段类型”的数据，请重新检查后再导入数据。",
                        "ProrationEventValidators_5", "swc-hsas-opplugin");
                addErrorMessage(entity, errorMsg);
                continue;
            }

            // Reached only after all checks pass; the row takes its type and items from the
            // matching rule entry.
            prorationEvent.set("prorationtype", entryObj.getString("prorationtype"));
            ProrationEventUtils.setMulBaseDataFieldValue(entryObj.getDynamicObjectCollection("prorationitem"), prorationEvent);
        }
        logger.info("checkImportData end");
    }

    // 空校验
    private boolean checkIsEmpty(ExtendedDataEntity entity, DynamicObject prorationEvent) {

        // An id of 0 counts as an unfilled reference. The four fields are tested in order, and
        // only the first missing one is reported.
        if (prorationEvent.getLong("salaryfile.id") == 0) {

            String errorMsg = ResManager.loadKDString("薪资档案必填，请重新检查后再导入数据。",
                    "ProrationEventValidators_11", "swc-hsas-opplugin");
            addErrorMessage(entity, errorMsg);
            return true;
        }
        if (prorationEvent.getLong("prorationgenrule.id") == 0) {

            String errorMsg = ResManager.loadKDString("分段事件生成规则必填，请重新检查后再导入数据。",
                    "ProrationEventValidators_12", "swc-hsas-opplugin");
            addErrorMessage(entity, errorMsg);
            return true;
        }
        if (prorationEvent.getLong("changereason.id") == 0) {

            String errorMsg = ResManager.loadKDString("请填写变动原因，并重新检查后再导入数据。",
                    "ProrationEventValidators_13", "swc-hsas-opplugin");
            addErrorMessage(entity, errorMsg);
            return true;
        }
        if (prorationEvent.getDate("prorationdate") == null) {

            String errorMsg = ResManager.loadKDString("分段日期必填，请重新检查后再导入数据。",
                    "ProrationEventValidators_10", "swc-hsas-opplugin");
            addErrorMessage(entity, errorMsg);
            return true;
        }
        return false;
    }

    // 判断数据是否可以修改
    private boolean checkIsCanModify(Map<Long, DynamicObject> dbExistDataMap, ExtendedDataEntity entity) {
        DynamicObject prorationEvent = entity.getDataEntity();
        // Rows without a stored record, such as new rows, are looked up by their own id and are
        // not found.
        DynamicObject dbExistObj = dbExistDataMap.get(prorationEvent.getLong("id"));

        // 不存在数据库中
        if (dbExistObj == null){
            // New rows have nothing stored to protect, so they always pass.
            return true;
        }

        // The status checks read the stored record, not the incoming row, so changing these fields
        // in the row cannot bypass them.
        if ("2".equals(dbExistObj.getString("eventstatus"))) {
            String errorMsg = ResManager.loadKDString("已废弃的数据不允许修改。",
                    "ProrationEventValidators_6", "swc-hsas-opplugin");
            addErrorMessage(entity, errorMsg);
            return false;
        }

        if ("2".equals(dbExistObj.getString("source"))) {
            String errorMsg = ResManager.loadKDString("自动创建的数据不允许修改。",
                    "ProrationEventValidators_7", "swc-hsas-opplugin");
            addErrorMessage(entity, errorMsg);
            return false;
        }

        if ("2".equals(dbExistObj.getString("referencestatus"))) {
            String errorMsg = ResManager.loadKDString("已引用的数据不允许修改。",
                    "ProrationEventValidators_8", "swc-hsas-opplugin");
            addErrorMessage(entity, errorMsg);
            return false;
        }

        // The salary file of a stored event is fixed. Pointing an existing event at another file
        // is rejected even if every status check passes.
        if (prorationEvent.getLong("salaryfile.id") != dbExistObj.getLong("salaryfile.id")) {
            String errorMsg = ResManager.loadKDString("薪资档案不允许修改。",
                    "ProrationEventValidators_15", "swc-hsas-opplugin");
            addErrorMessage(entity, errorMsg);
            return false;
        }

        return true;
    }

    private Map<Long, DynamicObject> getDbExistDataMap(ExtendedDataEntity[] dataEntities) {
        logger.info("getDbExistDataMap start");
        // Collects the ids of all rows, including rows not yet stored, before any per-row check
        // runs.
        Set<Long> idSet = Arrays.asList(dataEntities).stream().map(obj -> obj.getDataEntity().getLong("id")).collect(Collectors.toSet());

        String fields = "id,source,eventstatus,referencestatus,salaryfile.id";
        QFilter filter = new QFilter("id", "in", idSet);
        DynamicObjectCollection data = ProrationEventUtils.getProrationEventData(filter, fields);
        logger.info("getDbExistDataMap end");
        // Keyed by id, so checkIsCanModify can find a stored record for each row in one map
        // lookup.
        return data.stream().collect(Collectors.toMap(e -> e.getLong("id"), e -> e));
    }

    // 根据生成规则ID及有权限档案的组织，查询生成规则及其分录
    private Map<Long, DynamicObject> getProrationGenRuleData(Set<Long> genRuleIdSet,
                                                             Map<Long, Map<Long, DynamicObject>> genRuleEntryMap, Map<Long, Long> hasPermsFileMap) {
        logger.info("getProrationGenRuleData begin");
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_prorationgenrule");

        String fields = "id,country,useorg,entryentity,changereason,prorationtype,prorationitem";

        QFilter filter = new QFilter("id", "in", genRuleIdSet);
        // 数据权限
        List<Long> orgIdList = hasPermsFileMap.values().stream().collect(Collectors.toList());
        IBaseDataService baseDataService = ServiceFactory.getService(IBaseDataService.class);
        // Limits the rules to those usable by any organization in the list, not per file.
        QFilter qFilter = baseDataService.getBaseDataFilter("hsas_prorationgenrule", orgIdList, true);
        filter.and(qFilter);

        DynamicObject[] result = helper.query(fields, new QFilter[]{filter});

        Map<Long, DynamicObject> genRuleMap = new HashMap<>(result.length);

        Map<Long, DynamicObject> tempMap = null;
        DynamicObjectCollection entryList = null;
        for (DynamicObject genRule : result) {
            genRuleMap.put(genRule.getLong("id"), genRule);
            entryList = genRule.getDynamicObjectCollection("entryentity");
            // A rule without an entry collection gets no inner map in genRuleEntryMap.
            if (entryList != null) {
                tempMap = new HashMap<>(entryList.size());
                genRuleEntryMap.put(genRule.getLong("id"), tempMap);
                // When two entries share a change reason, the later one replaces the earlier one.
                for (DynamicObject entry : entryList) {
                    tempMap.put(entry.getLong("changereason.id"), entry);
                }
            }
        }
        logger.info("getProrationGenRuleData end");
        return genRuleMap;
    }

    // 按组织查询可使用的生成规则ID
    private Map<Long, Set<Long>> getOrgUsableGenRuleIds(Set<Long> genRuleIdSet, Map<Long, Long> hasPermsFileMap) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_prorationgenrule");
        IBaseDataService baseDataService = ServiceFactory.getService(IBaseDataService.class);
        Map<Long, Set<Long>> orgGenRuleIdMap = new HashMap<>(16);
        for (Long orgId : new HashSet<>(hasPermsFileMap.values())) {
            QFilter filter = new QFilter("id", "in", genRuleIdSet);
            filter.and(baseDataService.getBaseDataFilter("hsas_prorationgenrule", Arrays.asList(orgId), true));
            DynamicObjectCollection result = helper.queryOriginalCollection("id", new QFilter[]{filter});
            orgGenRuleIdMap.put(orgId, result.stream().map(e -> e.getLong("id")).collect(Collectors.toSet()));
        }
        return orgGenRuleIdMap;
    }

    private boolean checkProrationDate(ExtendedDataEntity dataEntity) {
        DynamicObject data = dataEntity.getDataEntity();
        Date firstBsed = data.getDate("salaryfile.firstbsed");
        Date prorationDate = data.getDate("prorationdate");
        // Missing dates pass here. A missing proration date has already been reported by
        // checkIsEmpty, which runs first, and a file without an earliest effective date imposes no
        // limit.
        if (firstBsed == null || prorationDate == null) {
            return true;
        }

        // A proration date on the same day as the earliest effective date passes, and one day
        // earlier fails.
        if (SWCDateTimeUtils.dayBefore(prorationDate, firstBsed)) {
            String errorMsg = ResManager.loadKDString("%s的分段日期不能早于薪资档案的最早生效日期。",
                    "ProrationEventValidators_0", "swc-hsas-opplugin");
            // Reported as a fatal error, unlike the other checks, and the message names the salary
            // file's employee.
            addFatalErrorMessage(dataEntity,
                    String.format(Locale.ROOT, errorMsg, data.getString("salaryfile.employee.name")));
            return false;
        }
        return true;
    }

}
