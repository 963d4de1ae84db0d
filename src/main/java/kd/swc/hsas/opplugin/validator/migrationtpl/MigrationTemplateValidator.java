/*
 * Validates migration data templates during save, submit and unaudit. Unaudit is refused for
 * templates that an import task already references. Save, and submit when the isList variable is
 * "false", run per-template checks: task-type consistency, duplicate item codes per item type, and
 * at least one non-fixed-field mapping. Unless the "save" variable is "true", they also resolve
 * every code against items and fixed fields for the template's scene, writing ids and data types
 * back onto entries. Errors are recorded with addErrorMessage, not thrown, so one template can
 * collect several messages in one pass.
 */
package kd.swc.hsas.opplugin.validator.migrationtpl;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.swc.hsas.business.migrationtpl.MigrationTemplateHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.enums.DataTypeEnum;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.opplugin.validator.SWCDataBaseValidator;

/**
 * 功能描述：
 * 迁移数据模板数据校验器
 */
public class MigrationTemplateValidator extends SWCDataBaseValidator {
    /**
     * Dispatches on the operation key. Any key other than save, submit or unaudit passes with no
     * checks.
     */
    @Override
    public void validate() {
        String operateKey = getOperateKey();
        if (SWCStringUtils.equals("save", operateKey)) {
            checkSaveAll();
        } else if (SWCStringUtils.equals("submit", operateKey)) {
            // Submit repeats the save checks only when the isList variable equals "false". Any
            // other value skips them.
            Map<String, String> variables = this.getOption().getVariables();
            String isList = variables.get("isList");
            if (StringUtils.equals(isList, Boolean.FALSE.toString())) {
                checkSaveAll();
            }
        } else if (SWCStringUtils.equals("unaudit", operateKey)) {
            checkUnAuidt();
        }
    }

    /**
     * Reads all template ids, then queries import tasks whose migrationtpl.id is in that list, in
     * one query for the whole batch. A set of referenced template ids is built, and each entity in
     * that set gets its own error. Entities with no referencing task pass.
     */
    private void checkUnAuidt() {
        List<Long> idList = Arrays.stream(dataEntities).map(dataEntitie -> dataEntitie.getDataEntity().getLong("id"))
                .collect(Collectors.toList());
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_importtask");
        DynamicObjectCollection importTasks = helper.queryOriginalCollection("migrationtpl.id", new QFilter[]{new QFilter("migrationtpl.id", "in", idList)});
        Set<Long> usedTemplateIdSet = new HashSet<>(idList.size());
        for (DynamicObject importTask : importTasks) {
            usedTemplateIdSet.add(importTask.getLong("migrationtpl.id"));
        }
        for (ExtendedDataEntity dataEntity : dataEntities) {
            if (usedTemplateIdSet.contains(dataEntity.getDataEntity().getLong("id"))) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("模板已被迁移任务引用，不允许反审核。\n", "MigrationTemplateValidator_14", "swc-hsas-opplugin", new Object[0]));
            }
        }
    }

    /**
     * Finds out in one query which templates are already stored, and passes that flag to each
     * per-entity check. The flag later decides whether scene-invalid fixed-field entries are
     * removed.
     */
    private void checkSaveAll() {
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        List<Long> idList = Arrays.stream(dataEntities).map(dataEntity1 -> dataEntity1.getDataEntity().getLong("id"))
                .collect(Collectors.toList());
        Set<Long> existDataIdSet = getExistDataSet(idList);
        for (ExtendedDataEntity dataEntity : dataEntities) {
            checkSave(dataEntity, existDataIdSet.contains(dataEntity.getDataEntity().getLong("id")));
        }
    }

    private void checkSave(ExtendedDataEntity dataEntity, boolean isExist) {
        // 前置校验
        DynamicObject data = dataEntity.getDataEntity();
        String writeTaskType = data.getString("writetasktype");
        boolean isMulTimeOnePeriod = data.getBoolean("ismultimeoneperiod");
        // Task type "0" together with the multiple-times-per-period flag is rejected. checkEntry
        // still runs afterwards, so entry errors are reported in the same pass.
        if ("0".equals(writeTaskType) && isMulTimeOnePeriod) {
            this.addErrorMessage(dataEntity, ResManager.loadKDString("写入薪资核算任务类型为常规/追加薪资核算时，一期多次值不能填是。\n", "MigrationTemplateValidator_15", "swc-hsas-opplugin", new Object[0]));
        }
        checkEntry(dataEntity, isExist);
    }

    /**
     * First pass over the mapping entries, with one set of codes per item type. The first
     * occurrence of a code is recorded and the loop moves on; a later one builds a duplicate
     * message. Example: type-1 entries at seq 1 and 3 both with code "A" give one error that names
     * seq 3 and "A".
     */
    private void checkEntry(ExtendedDataEntity dataEntity, boolean isExist) {
        DynamicObject data = dataEntity.getDataEntity();
        DynamicObjectCollection matchEntrys = data.getDynamicObjectCollection("hsas_migrationtplent");

        // 将所有项目编码、支持项目编码、业务项目编码、取数项目编码、固定字段编码取出，并保证每组内不重复，如有重复报错
        Set<String> sLNumberSet = new HashSet<>(matchEntrys.size());
        Set<String> sPNumberSet = new HashSet<>(matchEntrys.size());
        Set<String> bSNumberSet = new HashSet<>(matchEntrys.size());
        Set<String> fTNumberSet = new HashSet<>(matchEntrys.size());
        Set<String> fixedFieldNumberSet = new HashSet<>(matchEntrys.size());
        // 是否存在非预设项目
        boolean hasUnPresetData = false;
        // Entries whose itemtype is not 0–4 are skipped here without any check.
        for (DynamicObject entry : matchEntrys) {
            String itemType = entry.getString("itemtype");
            String itemNumber = entry.getString("itemnumber");
            String errorMsg;
            if (SWCStringUtils.equals(itemType, "1")) {
                // A typed code takes priority. Only when it is empty is the number of the salary
                // item reference used, and only if that number is non-empty.
                itemNumber = SWCStringUtils.isEmpty(itemNumber) && SWCStringUtils.isNotEmpty(entry.getString("salaryitem.number")) ? entry.getString("salaryitem.number") : itemNumber;
                if (!sLNumberSet.contains(itemNumber)) {
                    sLNumberSet.add(itemNumber);
                    // Only item types 1–4 set this flag. A template whose entries are all fixed
                    // fields, or that has no entries, gets the "add mapping" error at the end.
                    hasUnPresetData = true;
                    continue;
                }
                errorMsg = ResManager.loadKDString("分录第{0}行“薪酬项目”中该“{1}”重复导入。\n", "MigrationTemplateValidator_9", "swc-hsas-opplugin", new Object[0]);
            } else if (SWCStringUtils.equals(itemType, "2")) {
                itemNumber = SWCStringUtils.isEmpty(itemNumber) && SWCStringUtils.isNotEmpty(entry.getString("supportitem.number")) ? entry.getString("supportitem.number") : itemNumber;
                if (!sPNumberSet.contains(itemNumber)) {
                    sPNumberSet.add(itemNumber);
                    hasUnPresetData = true;
                    continue;
                }
                errorMsg = ResManager.loadKDString("分录第{0}行“支持项目”中该“{1}”重复导入。\n", "MigrationTemplateValidator_10", "swc-hsas-opplugin", new Object[0]);
            } else if (SWCStringUtils.equals(itemType, "3")) {
                itemNumber = SWCStringUtils.isEmpty(itemNumber) && SWCStringUtils.isNotEmpty(entry.getString("bizitem.number")) ? entry.getString("bizitem.number") : itemNumber;
                if (!bSNumberSet.contains(itemNumber)) {
                    bSNumberSet.add(itemNumber);
                    hasUnPresetData = true;
                    continue;
                }
                errorMsg = ResManager.loadKDString("分录第{0}行“业务项目”中该“{1}”重复导入。\n", "MigrationTemplateValidator_11", "swc-hsas-opplugin", new Object[0]);
            } else if (SWCStringUtils.equals(itemType, "4")) {
                itemNumber = SWCStringUtils.isEmpty(itemNumber) && SWCStringUtils.isNotEmpty(entry.getString("fetchitem.number")) ? entry.getString("fetchitem.number") : itemNumber;
                if (!fTNumberSet.contains(itemNumber)) {
                    fTNumberSet.add(itemNumber);
                    hasUnPresetData = true;
                    continue;
                }
                errorMsg = ResManager.loadKDString("分录第{0}行“取数项目”中该“{1}”重复导入。\n", "MigrationTemplateValidator_12", "swc-hsas-opplugin", new Object[0]);
            } else if (SWCStringUtils.equals(itemType, "0")) {
                itemNumber = SWCStringUtils.isEmpty(itemNumber) && SWCStringUtils.isNotEmpty(entry.getString("fixedfield.number")) ? entry.getString("fixedfield.number") : itemNumber;
                if (!fixedFieldNumberSet.contains(itemNumber)) {
                    fixedFieldNumberSet.add(itemNumber);
                    continue;
                }
                errorMsg = ResManager.loadKDString("分录第{0}行“固定字段”中该“{1}”重复导入。\n", "MigrationTemplateValidator_17", "swc-hsas-opplugin", new Object[0]);
            } else {
                continue;
            }
            // Repeated empty codes are not reported as duplicates. checkImportData reports them as
            // not found instead, unless only the save step is running.
            if (SWCStringUtils.isEmpty(itemNumber)) {
                continue;
            }
            errorMsg = MessageFormat.format(errorMsg, entry.getInt("seq"), itemNumber);
            this.addErrorMessage(dataEntity, errorMsg);
        }
        if (!hasUnPresetData) {
            this.addErrorMessage(dataEntity, ResManager.loadKDString("请新增映射关系配置。\n", "MigrationTemplateValidator_8", "swc-hsas-opplugin", new Object[0]));
        }
        // 保存时不作以下校验
        Map<String, String> variables = this.getOption().getVariables();
        String isSave = variables.get("save");
        // With the "save" variable set to "true", only the duplicate and mapping checks apply. No
        // lookups run and no entry fields are written.
        if (StringUtils.equals(isSave, Boolean.TRUE.toString())) {
            return;
        }
        // Only the codes of types 1–4 are passed on. Fixed fields are loaded all at once for the
        // scene instead of by code.
        checkImportData(dataEntity, new ArrayList<>(sLNumberSet), new ArrayList<>(sPNumberSet)
                , new ArrayList<>(bSNumberSet), new ArrayList<>(fTNumberSet), isExist);
    }


    /**
     * 分录项目与系统遍历匹配及默认填值
     *
     * @param dataEntity    数据对象实体
     * @param sLNumberList  薪酬项目
     * @param sPNumberList  支持项目
     * @param bSNumberList  业务项目
     * @param fTNumberList  取数项目
     * @param isExist       是否存在数据
     */
    private void checkImportData(ExtendedDataEntity dataEntity, List<String> sLNumberList, List<String> sPNumberList
            , List<String> bSNumberList, List<String> fTNumberList, boolean isExist) {
        DynamicObject data = dataEntity.getDataEntity();
        DynamicObjectCollection matchEntrys = data.getDynamicObjectCollection("hsas_migrationtplent");
        DynamicObject orgObj = data.getDynamicObject("org");
        // Without an organisation, no lookup runs and no entry is changed.
        if (orgObj == null) {
            this.addErrorMessage(dataEntity, ResManager.loadKDString("请先选择算发薪管理组织。\n", "MigrationTemplateValidator_18", "swc-hsas-opplugin", new Object[0]));
            return;
        }
        Long orgId = orgObj.getLong("id");
        String writeTaskType = data.getString("writetasktype");
        boolean isMulTimeOnePeriod = data.getBoolean("ismultimeoneperiod");
        // The scene is derived from task type and flag. It selects both the set of valid fixed
        // fields and which of them are required.
        String applicableScene = MigrationTemplateHelper.buildApplicableScene(writeTaskType, isMulTimeOnePeriod);
        // One batch lookup per item type, keyed by code. Salary, support and business items pass
        // the organisation id; fetch items pass null for it.
        Map<String, Map<String, Object>> sLItemParamMap = MigrationTemplateHelper.getItemParamMap("number", sLNumberList, "1", "hsbs_salaryitem", null, orgId);
        Map<String, Map<String, Object>> sPItemParamMap = MigrationTemplateHelper.getItemParamMap("number", sPNumberList, "2", "hsbs_supportitem", null, orgId);
        Map<String, Map<String, Object>> bSItemParamMap = MigrationTemplateHelper.getItemParamMap("number", bSNumberList, "3", "hsbs_bizitem", null, orgId);
        Map<String, Map<String, Object>> fTItemParamMap = MigrationTemplateHelper.getItemParamMap("number", fTNumberList, "4", "hsbs_fetchitem", null, null);
        // Loads every fixed field of the scene keyed by number, whether or not an entry uses it.
        Map<String, Map<String, Object>> fixedFieldParamMap = MigrationTemplateHelper.queryAllFixedFieldMapGroupByNumber(applicableScene);

        // Cleared only when a code does not resolve. The data-type and must-input errors below
        // leave it true, so the required-field check and cleanup still run after them.
        boolean checkResult = true;
        SWCDataServiceHelper dataTypeHelper = new SWCDataServiceHelper("hsbs_datatype");
        for (DynamicObject entry : matchEntrys) {
            // 获取 项目类型、项目编码
            String itemType = entry.getString("itemtype");
            String itemNumber = entry.getString("itemnumber");
            if (SWCStringUtils.isEmpty(itemNumber)) {
                // Uses the number of the type's reference field when no code was typed.
                itemNumber = getItemNumberFromHiddenField(entry, itemType);
            }
            Map<String, Map<String, Object>> itemParamMap;
            String error;
            if (SWCStringUtils.equals(itemType, "1")) {
                itemParamMap = sLItemParamMap;
                error = ResManager.loadKDString("分录第{0}行“薪酬项目”中该“{1}”无对应项目。\n", "MigrationTemplateValidator_0", "swc-hsas-opplugin", new Object[0]);
            } else if (SWCStringUtils.equals(itemType, "2")) {
                itemParamMap = sPItemParamMap;
                error = ResManager.loadKDString("分录第{0}行“支持项目”中该“{1}”无对应项目。\n", "MigrationTemplateValidator_1", "swc-hsas-opplugin", new Object[0]);
            } else if (SWCStringUtils.equals(itemType, "3")) {
                itemParamMap = bSItemParamMap;
                error = ResManager.loadKDString("分录第{0}行“业务项目”中该“{1}”无对应项目。\n", "MigrationTemplateValidator_2", "swc-hsas-opplugin", new Object[0]);
            } else if (SWCStringUtils.equals(itemType, "4")) {
                itemParamMap = fTItemParamMap;
                error = ResManager.loadKDString("分录第{0}行“取数项目”中该“{1}”无对应项目。\n", "MigrationTemplateValidator_3", "swc-hsas-opplugin", new Object[0]);
            } else {
                itemParamMap = fixedFieldParamMap;
                error = ResManager.loadKDString("分录第{0}行“固定字段”中该“{1}”无对应字段。\n", "MigrationTemplateValidator_4", "swc-hsas-opplugin", new Object[0]);
            }
            Map<String, Object> itemParam = itemParamMap.get(itemNumber);
            if (itemParam == null) {
                checkResult = false;
                // An unresolved null code is shown as an empty string in the message.
                itemNumber = itemNumber == null ? "" : itemNumber;
                error = MessageFormat.format(error, entry.getInt("seq"), itemNumber);
                this.addErrorMessage(dataEntity, error);
                continue;
            }
            // Assumes the lookup result holds a Long under "dataTypeId". Comparing with longValue
            // avoids comparing boxed values by identity.
            Long dataTypeId = (Long) itemParam.get("dataTypeId");
            // 数据类型为长整型的取数项目不支持维护
            if ("4".equals(itemType) && DataTypeEnum.LONG.getDbId() == dataTypeId.longValue()) {
                error = ResManager.loadKDString("分录第{0}行不支持维护数据类型为长整型的取数项目。\n", "MigrationTemplateValidator_19", "swc-hsas-opplugin", new Object[0]);
                error = MessageFormat.format(error, entry.getInt("seq"));
                this.addErrorMessage(dataEntity, error);
                continue;
            }

            // 固定字段默认必填
            if("0".equals(itemType)) {
                // The field's configured must-input value is converted for this scene. If that
                // yields "1", the entry must also hold "1"; an entry set to anything else is
                // rejected.
                String defaultMustInput = (String) itemParam.getOrDefault("defaultmustinput", "");
                String mustInputFromConfig = MigrationTemplateHelper.convertMustInputValue(defaultMustInput, applicableScene);
                String mustInputFromEntry = entry.getString("mustinput");
                if (!"1".equals(mustInputFromEntry) && "1".equals(mustInputFromConfig)) {
                    error = ResManager.loadKDString("分录第{0}行“固定字段”{1}字段为默认必录字段，不支持配置为非必填。\n", "MigrationTemplateValidator_16", "swc-hsas-opplugin", new Object[0]);
                    // Falls back to the literal label when the code is empty so the message still
                    // names something.
                    String safeItemNumber = SWCStringUtils.isEmpty(itemNumber) ? "未知" : itemNumber;
                    error = MessageFormat.format(error, entry.getInt("seq"), safeItemNumber);
                    this.addErrorMessage(dataEntity, error);
                    continue;
                }
            }

            // Reached only after every check for this entry passed. The resolved id goes onto the
            // type-specific reference and onto the generic itemid.
            Long itemId = (Long) itemParam.get("id");
            if ("1".equals(itemType)) {
                entry.set("salaryitem_id", itemId);
            } else if ("2".equals(itemType)) {
                entry.set("supportitem_id", itemId);
            } else if ("4".equals(itemType)) {
                entry.set("fetchitem_id", itemId);
            } else if ("3".equals(itemType)) {
                entry.set("bizitem_id", itemId);
            } else {
                entry.set("fixedfield_id", itemId);
            }
            entry.set("itemid", itemId);
            // Builds a data type reference object from the looked-up id rather than storing the
            // raw id.
            entry.set("datatype", dataTypeHelper.generateDynamicObject(itemParam.get("dataTypeId"), "id"));
        }
        // 检查预设项目必填项，如未填写则为默认必填项，不允许不填
        checkResult = checkResult && checkPresetItemMustInput(dataEntity, fixedFieldParamMap, applicableScene);
        // 校验结果无误且数据已存在时，移除当前场景下不存在的固定字段分录
        if (checkResult && isExist) {
            clearPresetItem(matchEntrys, fixedFieldParamMap);
        }
    }

    /**
     * 校验固定字段必填项是否为空
     * @param dataEntity            数据实体
     * @param fixedFieldParamMap    固定字段数据集合
     * @param applicableScene       适用场景
     * @return 校验是否通过
     */
    private boolean checkPresetItemMustInput(ExtendedDataEntity dataEntity, Map<String, Map<String, Object>> fixedFieldParamMap, String applicableScene) {
        DynamicObject data = dataEntity.getDataEntity();
        DynamicObjectCollection matchEntrys = data.getDynamicObjectCollection("hsas_migrationtplent");
        // Codes of fixed-field entries, using the reference number when no code was typed. Empty
        // codes are dropped.
        Set<String> usedFixedFields = matchEntrys.stream().filter(entry -> SWCStringUtils.equals("0", entry.getString("itemtype"))).map(entry -> {
            String itemNumber = entry.getString("itemnumber");
            if (SWCStringUtils.isEmpty(itemNumber)) {
                itemNumber = entry.getString("fixedfield.number");
            }
            return itemNumber;
        }).filter(SWCStringUtils::isNotEmpty).collect(Collectors.toSet());
        Set<String> fixedFields = new HashSet<>(fixedFieldParamMap.size());
        fixedFields.addAll(fixedFieldParamMap.keySet());
        StringBuilder unUsedFixedFieldNumberBuilder = new StringBuilder();
        // What remains are the scene's fixed fields that no entry configures.
        fixedFields.removeAll(usedFixedFields);
        for (String fixedField : fixedFields) {
            Map<String, Object> itemParam = fixedFieldParamMap.get(fixedField);
            if (itemParam == null) {
                continue;
            }
            String defaultMustInput = (String) itemParam.getOrDefault("defaultmustinput", "");
            String mustInput = MigrationTemplateHelper.convertMustInputValue(defaultMustInput, applicableScene);
            // Only fields that convert to required for this scene are listed. Example: scene
            // fields {A, B, C}, entries use A, B required and C not: the message names B.
            if (!"1".equals(mustInput)) {
                continue;
            }
            // Names are joined with the Chinese enumeration comma.
            if (unUsedFixedFieldNumberBuilder.length() > 0) {
                unUsedFixedFieldNumberBuilder.append('、');
            }
            unUsedFixedFieldNumberBuilder.append(fixedField);
        }
        if (SWCStringUtils.isNotEmpty(unUsedFixedFieldNumberBuilder.toString())) {
            String failMsg = ResManager.loadKDString("{0}字段未填写，请在分录新增必录的固定字段配置。\n", "MigrationTemplateValidator_20", "swc-hsas-opplugin", new Object[0]);
            failMsg = MessageFormat.format(failMsg, unUsedFixedFieldNumberBuilder.toString());
            this.addErrorMessage(dataEntity, failMsg);
            return false;
        }
        return true;
    }

    /**
     * 移除不在固定字段数据集合中的固定字段分录
     * @param matchEntrys           已存在分录
     * @param fixedFieldParamMap    固定字段数据集合
     */
    private void clearPresetItem(DynamicObjectCollection matchEntrys, Map<String, Map<String, Object>> fixedFieldParamMap) {
        // Removes fixed-field entries whose code is not among the current scene's fixed fields.
        // Example: after the scene changes, an entry for a field the scene no longer has is
        // dropped. Entries of other types are kept.
        matchEntrys.removeIf(entry -> {
            if (!SWCStringUtils.equals("0", entry.getString("itemtype"))) {
                return false;
            }
            String itemNumber = entry.getString("itemnumber");
            if (SWCStringUtils.isEmpty(itemNumber)) {
                itemNumber = entry.getString("fixedfield.number");
            }
            return !fixedFieldParamMap.containsKey(itemNumber);
        });
    }
    @Deprecated
    private void createPresetEntry(DynamicObjectCollection matchEntrys, boolean isArchivedData, String writeTaskType, boolean isMulTimeOnePeriod) {
    }

    /**
     * Returns the number of the reference field that matches the item type. Unknown types give
     * null, which then fails the fixed-field lookup.
     */
    private String getItemNumberFromHiddenField(DynamicObject entry, String itemType) {
        if (SWCStringUtils.equals(itemType, "1")) {
            return entry.getString("salaryitem.number");
        } else if (SWCStringUtils.equals(itemType, "2")) {
            return entry.getString("supportitem.number");
        } else if (SWCStringUtils.equals(itemType, "3")) {
            return entry.getString("bizitem.number");
        } else if (SWCStringUtils.equals(itemType, "4")) {
            return entry.getString("fetchitem.number");
        } else if (SWCStringUtils.equals(itemType, "0")) {
            return entry.getString("fixedfield.number");
        }
        return null;
    }

    /**
     * 获取保存数据时存在的数据的id集合
     *
     * @param idLst id列表
     * @return 保存数据时存在的数据的id集合
     */
    private Set<Long> getExistDataSet(List<Long> idLst) {
        // One query returns those ids that already exist in the template table. An empty result
        // gives an empty set. Example: ids [10, 11] with only 10 stored gives {10}.
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_migrationtpl");
        DynamicObjectCollection datas = helper.queryOriginalCollection("id", new QFilter[]{new QFilter("id", "in", idLst)});
        if (CollectionUtils.isEmpty(datas)) {
            return new HashSet<>(0);
        }
        return datas.stream().map(data -> data.getLong("id")).collect(Collectors.toSet());
    }
}
