/*
 * Checks formula records before they are saved. Every record has its area type, country and salary
 * item checked for consistency. In an import, the save operation marks each record as a draft.
 * Imported records that update an existing formula (non-zero boid) are compared with the stored
 * row, and any change to a locked field adds an error. If the stored row is not a draft, the
 * formula body is also parsed against item data loaded for submission. Errors are attached to each
 * entity through addErrorMessage, so one bad record never stops the others from being checked.
 */
package kd.swc.hsas.opplugin.validator.formula;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.swc.hsas.business.formula.FormulaParseService;
import kd.swc.hsas.business.formula.helper.FormulaDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.opplugin.validator.SWCDataBaseValidator;

/**
 * 公式保存校验器：判断字段类型、国家地区等信息是否完整<br>
 * 并校验导入数据是否允许修改
 */
public class FormulaSaveValidator extends SWCDataBaseValidator {

    /** 日志对象 */
    private static final Log logger = LogFactory.getLog(FormulaSaveValidator.class);

    /** 公共公式 */
    private static final String FIELD_AREATYPE_GENERAL = "1";
    /** 国家地区公式 */
    private static final String FIELD_AREATYPE_ASSIGN = "2";

    /**
     * 重写系统表单校验器方法
     */
    @Override
    public void validate() {
        // The base validator's checks run first; the checks below only add more error messages to
        // the same entities.
        super.validate();

        ExtendedDataEntity[] dataEntities = getDataEntities();

        // 是否为导入的单据
        Map<String, String> variables = getOption().getVariables();
        // A non-empty importtype option marks the whole batch as an import, so every entity is
        // treated the same way.
        String importtype = variables.get("importtype");
        boolean isImport = HRStringUtils.isNotEmpty(importtype); // 是否为导入

        // Holds only imported records that already exist, keyed by boid, so stored rows from the
        // query below can be matched back to the entity being validated.
        Map<Long, ExtendedDataEntity> importDataMap = new HashMap<>(16);

        // 导入时保存操作把isdraft设为true

        String operateKey = getOperateKey();

        // The area checks run for every entity, whether imported or not; they may add errors but
        // never end the loop.
        for (ExtendedDataEntity entity : dataEntities) {
            // 国家地区类型和国家逻辑校验
            this.checkAreaTypeAndCountry(entity);

            // 如果为导入的操作，准备导入校验的数据
            if (isImport) {
                DynamicObject formula = entity.getDataEntity();
                if (operateKey.equals("save")) {
                    // 导入保存时设为草稿状态
                    formula.set("isdraft", Boolean.TRUE);
                }
                // 排除导入新增的数据
                long id = formula.getLong("boid");
                // A boid of 0 means the import creates a new formula, so there is no stored row to
                // compare and the record skips both the lock checks and the formula parse.
                if (id == 0) {
                    continue;
                }
                // If two entities in one batch share a boid, the later one replaces the earlier in
                // the map, so only the last is checked against the stored row.
                importDataMap.put(id, entity);
            }

        }

        // 如果长度为0直接返回[非导入的数据不处理]
        if (importDataMap.size() == 0) {
            // Non-import batches and imports that only add new records end here.
            return;
        }

        // 根据id批量查询公式的部分字段值，保证数据的一致性
        SWCDataServiceHelper formulaHelper = new SWCDataServiceHelper("hsas_formula");
        // The stored row's id is matched against the incoming boid values, so the lock checks
        // compare each record with the database copy it would update.
        DynamicObjectCollection result = formulaHelper.queryOriginalCollection(
            "id,number,status,areatype,country.id,isdraft,org.number,ctrlstrategy,usetype,salaryitem.number",
            new QFilter[] {new QFilter("id", "in", importDataMap.keySet())});
        if (result.size() == 0) {
            // 如果查询的结果为0，那么说明公式主表里面没有数据，不用处理
            return;
        }

        // 预先初始化数据 [后面循环变量不必重复获取]
        DynamicObject tempObj = null;
        FormulaParseService formulaParse = new FormulaParseService();

        for (DynamicObject obj : result) {
            ExtendedDataEntity tempEntiry = importDataMap.get(obj.getLong("id"));
            if (tempEntiry == null) {
                // 正常情况下导入时DB的数据不会为空
                continue;
            }
            tempObj = tempEntiry.getDataEntity();

            String errorMsg = null;
            // The checks are ordered and each failure ends with continue, so a record reports at
            // most one of these errors; a status "B" row is rejected before any field is compared.
            if ("B".equals(obj.getString("status"))) {
                // 已提交的公式不允许修改
                errorMsg = ResManager.loadKDString("“已提交”状态下的单据不允许修改。", "FormulaSaveValidator_1",
                    "swc-hsas-opplugin", new Object[0]);
                addErrorMessage(tempEntiry, errorMsg);
                continue;
            } else if (!SWCStringUtils.equals(tempObj.getString("org.number"), obj.getString("org.number"))) {
                // 创建组织 不允许更新
                errorMsg = ResManager.loadKDString("导入更新已有数据时，创建组织不允许修改。", "FormulaSaveValidator_6",
                    "swc-hsas-opplugin", new Object[0]);
                addErrorMessage(tempEntiry, errorMsg);
                continue;
            } else if (!SWCStringUtils.equals(tempObj.getString("number"), obj.getString("number"))) {
                // 1、编码不允许更新
                errorMsg = ResManager.loadKDString("导入更新已有数据时，编码不允许修改。", "FormulaSaveValidator_2",
                    "swc-hsas-opplugin", new Object[0]);
                addErrorMessage(tempEntiry, errorMsg);
                continue;
            } else if (!SWCStringUtils.equals(tempObj.getString("areatype"), obj.getString("areatype"))) {
                // 2、国家/地区类型不允许修改
                errorMsg = ResManager.loadKDString("导入更新已有数据时，国家/地区类型不允许修改。", "FormulaSaveValidator_3",
                    "swc-hsas-opplugin", new Object[0]);
                addErrorMessage(tempEntiry, errorMsg);
                continue;
            } else if (tempObj.getLong("country.id") != obj.getLong("country.id")) {
                // 3、国家/地区不允许修改
                errorMsg = ResManager.loadKDString("导入更新已有数据时，国家/地区不允许修改。", "FormulaSaveValidator_4",
                    "swc-hsas-opplugin", new Object[0]);
                addErrorMessage(tempEntiry, errorMsg);
                continue;
            } else if (!SWCStringUtils.equals(tempObj.getString("ctrlstrategy"), obj.getString("ctrlstrategy"))) {
                // 5、控制策略不允许修改
                errorMsg = ResManager.loadKDString("导入更新已有数据时，控制策略不允许修改。", "FormulaSaveValidator_7",
                    "swc-hsas-opplugin", new Object[0]);
                addErrorMessage(tempEntiry, errorMsg);
                continue;
            } else if ("C".equals(obj.getString("status"))) {
                if (!SWCStringUtils.equals(tempObj.getString("usetype"), obj.getString("usetype"))) {
                    // 4、公式用途不允许修改
                    errorMsg = ResManager.loadKDString("导入更新已有审核的数据时，公式用途不允许修改。", "FormulaSaveValidator_8",
                        "swc-hsas-opplugin", new Object[0]);
                    addErrorMessage(tempEntiry, errorMsg);
                    continue;
                } else if (!SWCStringUtils.equals(tempObj.getString("salaryitem.number"),
                    obj.getString("salaryitem.number"))) {
                    // 6、薪酬项目不允许修改
                    errorMsg = ResManager.loadKDString("导入更新已有审核的数据时，薪酬项目不允许修改。", "FormulaSaveValidator_10",
                        "swc-hsas-opplugin", new Object[0]);
                    addErrorMessage(tempEntiry, errorMsg);
                    continue;
                }
            }

            // isdraft is read from the stored row, not from the incoming entity that save has just
            // set to true, so only formulas already saved as non-draft are parsed here.
            if (obj.getBoolean("isdraft")) {
                // 非草稿状态下才校验公式
                continue;
            }

            // 提交的时候校验公式的合法性
            String subKey = null;
            // The sub key selects which item data is loaded: usage type "1" uses a fixed key, and
            // any other type combines the salary item's calblock with the country id, e.g.
            // calblock "A" and country 7 give "formulaitem_A_7".
            if ("1".equals(tempObj.getString("usetype"))) {
                // 适用于按比例折算的公式
                subKey = "formulaForProration";
            } else {
                String calBlock = tempObj.getString("salaryitem.calblock");
                long countryId = tempObj.getLong("country.id");
                subKey = String.format(Locale.ROOT, "formulaitem_%s_%s", calBlock, countryId);
            }

            try {
                // A new random key is made for each record, so no two records use the same key for
                // their loaded item data.
                String appCacheKey = "formula_submit_" + UUID.randomUUID().toString();
                // 加载公式相关的所有项目,以及获取对应的值
                Map<String, Map<String, Map<String, Object>>> dataMap =
                    FormulaDataServiceHelper.getAllItemDataForSubmit(tempObj, appCacheKey, subKey);
                // Any exception from loading the items or parsing the formula becomes one error
                // for this record, and the loop moves on to the next.
                formulaParse.parseFormula(tempObj, dataMap);
            } catch (Exception exception) {
                // The full exception goes to the log, while the user sees only the generic
                // resource message.
                logger.error("parseFormula error", exception);
                addErrorMessage(tempEntiry, ResManager.loadKDString(
                    "公式体未通过计算公式语法保存校验，请检查后重新导入，或直接在界面中编辑更新公式体。", "FormulaSaveValidator_9",
                    "swc-hsas-opplugin", new Object[0]));
            }
        }
    }

    /** 国家地区类型和国家校验 */
    private void checkAreaTypeAndCountry(ExtendedDataEntity dataEntity) {
        DynamicObject obj = dataEntity.getDataEntity();
        String areatype = obj.getString("areatype");
        // 国家地区
        long countryId = obj.getLong("country.id");

        // Area type is required; type "2" must have a country, and type "1" must have none (e.g.
        // type "1" with country 5 fails). Any other non-empty type passes this check.
        if (SWCStringUtils.isEmpty(areatype) || (SWCStringUtils.equals(FIELD_AREATYPE_ASSIGN, areatype) && 0L == countryId)
            || (SWCStringUtils.equals(FIELD_AREATYPE_GENERAL, areatype) && 0L != countryId)) {
            String errorMsg = ResManager.loadKDString("请正确填写国家/地区内容。", "FormulaSaveValidator_0",
                "swc-hsas-opplugin", new Object[0]);
            addErrorMessage(dataEntity, errorMsg);
            // Returning here skips the salary item check, so a record with a bad area gets only
            // this one error.
            return;
        }

        // 校验薪酬项目
        checkSalaryItemArea(dataEntity, obj);
    }

    /** 薪酬项目校验 */
    private void checkSalaryItemArea(ExtendedDataEntity dataEntity, DynamicObject obj) {
        DynamicObject dynamicObject = obj.getDynamicObject("salaryitem");
        if (null == dynamicObject) {
            // A missing salary item is an error only for usage type "0"; other usage types may
            // leave it empty.
            if (SWCStringUtils.equals(obj.getString("usetype"), "0")) {
                String errorMsg = ResManager.loadKDString("当公式用途为薪酬项目计算时，薪酬项目为必填。", "FormulaSaveValidator_5",
                    "swc-hsas-opplugin", new Object[0]);
                addErrorMessage(dataEntity, errorMsg);
            }
        } else {
            // For usage types "1" and "2", a selected salary item is cleared on the entity being
            // saved, and its area is not checked at all.
            if (SWCStringUtils.equals(obj.getString("usetype"), "2")
                || "1".equals(obj.getString("usetype"))) {
                // 清空薪酬项目
                obj.set("salaryitem", null);
                return;
            }
            // 薪酬项目的国家地区
            long itemCountryId = dynamicObject.getLong("country.id");
            // 公式所在国家地区
            long countryId = obj.getLong("country.id");
            String areatype = obj.getString("areatype");
            String itemAreatype = dynamicObject.getString("areatype");
            // The salary item must have its own area type; without one, no further comparison is
            // made.
            if (SWCStringUtils.isEmpty(itemAreatype)) {
                String errorMsg = ResManager.loadKDString("请正确填写国家/地区内容。", "FormulaSaveValidator_0",
                    "swc-hsas-opplugin", new Object[0]);
                addErrorMessage(dataEntity, errorMsg);
                return;
            }
            // A general formula needs a general salary item with no country; both errors can be
            // added for the same record.
            if (SWCStringUtils.equals(FIELD_AREATYPE_GENERAL, areatype)) {
                if (!SWCStringUtils.equals(FIELD_AREATYPE_GENERAL, itemAreatype)) {
                    String errorMsg = ResManager.loadKDString("请正确填写国家/地区内容。", "FormulaSaveValidator_0",
                        "swc-hsas-opplugin", new Object[0]);
                    addErrorMessage(dataEntity, errorMsg);
                }
                if (0L != itemCountryId) {
                    String errorMsg = ResManager.loadKDString("请正确填写国家/地区内容。", "FormulaSaveValidator_0",
                        "swc-hsas-opplugin", new Object[0]);
                    addErrorMessage(dataEntity, errorMsg);
                }
            } else if (SWCStringUtils.equals(FIELD_AREATYPE_ASSIGN, areatype)) {
                // For a country formula, the salary item's country, if set, must match the
                // formula's (formula 10 with item 20 fails). A general item with no country
                // passes.
                if (SWCStringUtils.equals(FIELD_AREATYPE_ASSIGN, itemAreatype) && itemCountryId == 0L) {
                    String errorMsg = ResManager.loadKDString("请正确填写国家/地区内容。", "FormulaSaveValidator_0",
                        "swc-hsas-opplugin", new Object[0]);
                    addErrorMessage(dataEntity, errorMsg);
                }
                if (0L != itemCountryId && itemCountryId != countryId) {
                    String errorMsg = ResManager.loadKDString("请正确填写国家/地区内容。", "FormulaSaveValidator_0",
                        "swc-hsas-opplugin", new Object[0]);
                    addErrorMessage(dataEntity, errorMsg);
                }
                // A general salary item that still carries a country is rejected here as well.
                if (SWCStringUtils.equals(FIELD_AREATYPE_GENERAL, itemAreatype) && itemCountryId != 0) {
                    String errorMsg = ResManager.loadKDString("请正确填写国家/地区内容。", "FormulaSaveValidator_0",
                        "swc-hsas-opplugin", new Object[0]);
                    addErrorMessage(dataEntity, errorMsg);
                }
            }
        }
    }
}
