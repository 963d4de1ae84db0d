/*
 * Save operation for calculation rules. Before the save transaction it restores the stored country
 * and area type of rules that already exist. It then normalises the tax-calculation settings: it
 * defaults opentaxcal, clears the third-party withholding fields when they do not apply and, for
 * method "2", refills the withholding categories from every enabled tax category. Finally it runs
 * the same chain of confirmation prompts as the audit operation. Those prompts rely on option
 * variables: a prompt's key holds its message, key_finish records that it was answered, and
 * interactionconfirmresult carries the reply keyed by this class name.
 */
package kd.swc.hsas.opplugin.web.basedata;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.interaction.InteractionConfirmResult;
import kd.bos.entity.operate.interaction.InteractionContext;
import kd.bos.entity.operate.interaction.KDInteractionException;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.orm.query.QFilter;
import kd.swc.hsas.opplugin.validator.basedata.CalItemGroupAndCalRuleImportValidator;
import kd.swc.hsas.opplugin.validator.basedata.CalRuleImportValidator;
import kd.swc.hsas.opplugin.validator.basedata.CalRuleSaveValidator;
import kd.swc.hsas.opplugin.validator.basedata.TaxSwitchOffValidator;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.opplugin.web.SWCDataBaseOp;

/**
 *算薪规则-业务逻辑处理
 *
 */
public final class CalRuleSaveOp extends SWCDataBaseOp {

    /**
     * Fields copied from the stored rule over the incoming one in filterCountryUpdate, so
     * re-saving an existing rule cannot change its country or area type.
     */
    private static final String[] areatypeFields = new String[]{"country", "areatype"};

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // Loads the entry-row sub-fields (data source, formula, business item and standard item
        // names, source name) and the third-party tax fields that the validators and
        // setOpenTaxCalVal read.
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("datasource");
        fieldKeys.add("calruleitementry");
        fieldKeys.add("calruleitementry.datasource");
        fieldKeys.add("calruleitementry.salaryitem");
        fieldKeys.add("calruleitementry.allowresultcover");
        fieldKeys.add("calruleitementry.ispayoutitem");
        fieldKeys.add("istrdtaxcal"); // 第三方代扣算薪是否需要计税
        fieldKeys.add("trdtaxcalcategories"); // 需要计税的第三方代扣类型集合
        fieldKeys.add("trdtaxcalmethod"); // 计税方式
        fieldKeys.add("formula");	//	计算公式
        fieldKeys.add("bsed");
        fieldKeys.add("ispayoutitem");
        fieldKeys.add("salaryitem");
        fieldKeys.add("isconvert");
        fieldKeys.add("customprorationrule");
        fieldKeys.add("country");
        fieldKeys.add("areatype");
        fieldKeys.add("opentaxcal");
        fieldKeys.add("salaryitem");
        fieldKeys.add("aftercaltype");
        fieldKeys.add("isdraft");
        fieldKeys.add("totalsalary");
        fieldKeys.add("netsalary");
        fieldKeys.add("calruleitementry.datasource");
        fieldKeys.add("calruleitementry.formula.name");
        fieldKeys.add("calruleitementry.bizitem.name");
        fieldKeys.add("calruleitementry.standarditem.name");
        fieldKeys.add("salaryitem.datatype.id");
        fieldKeys.add("calruleitementry.formula");
        fieldKeys.add("calruleitementry.standarditem");
        fieldKeys.add("calruleitementry.bizitem");
        fieldKeys.add("calruleitementry.sourcename");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new CalRuleSaveValidator());
        // 算薪项目组与算薪规则导入校验器
        e.addValidator(new CalItemGroupAndCalRuleImportValidator());
        // 个税开关校验
        e.addValidator(new TaxSwitchOffValidator());
        // 算薪规则导入校验
        e.addValidator(new CalRuleImportValidator());
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        // The base class step runs first. Country restoration and the tax defaults are applied
        // before any prompt, so the entities are already normalised when a prompt cancels the
        // operation or interrupts it by throwing.
        super.beforeExecuteOperationTransaction(e);
        // 已存在的算薪规则保留库中的国家地区信息
        filterCountryUpdate(e.getDataEntities());
        // 设置开启个税计算(opentaxcal)及第三方代扣计税相关值
        setOpenTaxCalVal(e.getDataEntities());
        // 交互信息处理
        // 未选择工资项目（社保、个税、累计专项附加扣除）
        showInteractionMessage(e, "confirmNoPayItem");
        // 对于未配置薪资项目在保存时进行提示
        if (!e.isCancel() && getOption().containsVariable("confirmMsg") && !getOption().containsVariable("confirmMsg_finish")) {
            // Gated by confirmMsg not yet answered; any answer other than Yes cancels the
            // save.
            e.setCancel(!showInteractionMessage("confirmMsg"));
        }
        // 应发合计选择了算薪项目中非计算类的项目时
        showInteractionMessage(e, "confirmTotalSalNoFormulaMsg");
        // 实发合计选择了算薪项目中非计算类的项目时
        showInteractionMessage(e, "confirmNetSalNoFormulaMsg");
        showInteractionMessage(e, "confirmAllSalNoFormulaMsg");
    }

    /**
     * 开启个税计算(opentaxcal),只是ui层配置，无需必填
     * @param dynamicObjects
     */
    private void setOpenTaxCalVal(DynamicObject[] dynamicObjects) {
        // Example: opentaxcal empty with istrdtaxcal true becomes opentaxcal "0", istrdtaxcal
        // false and no categories, because the local openTaxCal still holds the empty value when
        // it is compared with "2". Example: opentaxcal "2", istrdtaxcal true and method "2" keeps
        // the flag, and the categories are refilled.
        for (DynamicObject dynamicObject : dynamicObjects) {
            String openTaxCal = dynamicObject.getString("opentaxcal");
            // istrdtaxcal is read before any reset, so the check below uses the submitted value.
            // The final check re-reads the field after the opentaxcal rule may have cleared it.
            boolean istrdtaxcal = dynamicObject.getBoolean("istrdtaxcal");
            // 空，设为不开启个税计算
            if (SWCStringUtils.isEmpty(openTaxCal)) {
                dynamicObject.set("opentaxcal", "0");
            }
            if (!"2".equals(openTaxCal)) {
                dynamicObject.set("istrdtaxcal", false); // 第三方代扣计税勾选框应为false
                dynamicObject.set("trdtaxcalcategories", null); // 第三方代扣计算类型应为空
            }
            if (!istrdtaxcal) { // 未勾选第三方代扣计税，第三方代扣计算类型也应为空
                dynamicObject.set("trdtaxcalcategories", null);
            }
            // Because the field is re-read here, a rule whose opentaxcal is not "2" never reaches
            // the auto-fill.
            if (dynamicObject.getBoolean("istrdtaxcal")) {
                fillTrdTaxCategoriesForDirectConnect(dynamicObject);
            }
        }
    }

    private void fillTrdTaxCategoriesForDirectConnect(DynamicObject dynamicObject) {
        // 计算方式为直联申报时，将所有可用的第三方代扣类型自动填入“需要计税的第三方代扣类型”
        String trdTaxCalMethod = dynamicObject.getString("trdtaxcalmethod");
        // For any other method the user's chosen categories are left untouched.
        if (!"2".equals(trdTaxCalMethod)) {
            return;
        }
        DynamicObject[] allTaxCategories = queryAllEnabledTaxCategories();
        // With no enabled categories, the existing selection is kept rather than emptied.
        if (allTaxCategories == null || allTaxCategories.length == 0) {
            return;
        }
        DynamicObjectCollection trdColl = dynamicObject.getDynamicObjectCollection("trdtaxcalcategories");
        // The collection is cleared first, so the result is exactly the enabled set with no
        // leftovers from the earlier selection. Each new row wraps one category in fbasedataid.
        trdColl.clear();
        for (DynamicObject taxCat : allTaxCategories) {
            DynamicObject newEntry = new DynamicObject(trdColl.getDynamicObjectType());
            newEntry.set("fbasedataid", taxCat);
            trdColl.add(newEntry);
        }
    }

    /**
     * 直联申报：查询所有可用状态的第三方代扣类型
     * @return
     */
    private DynamicObject[] queryAllEnabledTaxCategories() {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsbs_taxcategory");
        // Only categories with enable "1" and status "C" are taken. Only their id is loaded, which
        // is enough to reference them.
        QFilter filter = new QFilter("enable", "=", "1");
        filter.and("status", "=", "C");
        return helper.query("id", new QFilter[]{filter});
    }

    /**
     * 格式化交互消息处理
     * @param e
     * @param messageKey
     */
    private void showInteractionMessage(BeforeOperationArgs e, String messageKey) {
        // 提示对象及已经提示的对象状态
        if (!e.isCancel() && getOption().containsVariable(messageKey) && !getOption().containsVariable(messageKey.concat("_finish"))) {
            e.setCancel(!showInteractionMessage(messageKey));
        }
    }

    /**
     * 交互消息处理
     * @param messageKey
     * @return 用户是否确认
     */
    private boolean showInteractionMessage(String messageKey) {
        // 服务端交互回调，获取用户选择结果
        String confirmResultString = getOption().getVariableValue("interactionconfirmresult", "");
        InteractionConfirmResult confirmResult = InteractionConfirmResult.fromJsonString(confirmResultString);
        if (confirmResult.getResults().containsKey(getInteractionSponore())) {
            String result = confirmResult.getResults().get(getInteractionSponore());
            getOption().setVariableValue("interactionconfirmresult", "");
            getOption().setVariableValue(messageKey + "_finish", "");
            if ("Yes".equals(result)) {
                return true;
            } else {
                return false;
            }
        }
        // 服务端发起交互，前端弹出交互确认框
        InteractionContext interactionContext = new InteractionContext();
        interactionContext.setCustShowFormId("hsbp_confirmdlg");
        interactionContext.getCustShowParameter().put("message", getOption().getVariableValue(messageKey));
        throw new KDInteractionException(getInteractionSponore(), interactionContext);
    }

    private String getInteractionSponore() {
        return CalRuleSaveOp.class.getName();
    }

    /**
     * 过滤国家地区赋值
     * @param dynamicObjects
     */
    private void filterCountryUpdate(DynamicObject[] dynamicObjects) {
        // Only rules with a non-zero id are looked up in storage; new ones keep whatever country
        // and area type were entered.
        Set<Long> ids = new HashSet<>();
        for (DynamicObject dynamicObject : dynamicObjects) {
            long id = dynamicObject.getLong("id");
            if(id != 0){
                ids.add(id);
            }
        }
        // 点击新建进入，不执行后续逻辑
        if(ids.isEmpty()){
            return;
        }
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calrule");
        QFilter filter = new QFilter("id", "in", ids);
        // One query loads the stored values for all existing rules in the batch.
        DynamicObject[] dataStorageColl = helper.query("country,areatype", new QFilter[]{filter});

        Map<Long, DynamicObject> dataStorageMap = new HashMap<>(dataStorageColl.length);
        for (DynamicObject dataStorage : dataStorageColl) {
            long id = dataStorage.getLong("id");
            dataStorageMap.put(id, dataStorage);
        }
        // 根据算薪规则id赋值
        for (DynamicObject dynamicObject : dynamicObjects) {
            long id = dynamicObject.getLong("id");
            // Example: an incoming rule with id 101 whose stored row has country A gets its
            // submitted country replaced with A. If no stored row is found for that id, the
            // submitted values stay.
            if(id != 0 && dataStorageMap.get(id) != null){
                DynamicObject dataStorage = dataStorageMap.get(id);
                for (String field : areatypeFields) {
                    dynamicObject.set(field, dataStorage.get(field));
                }
            }
        }
    }
}
