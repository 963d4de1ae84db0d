/*
 * Checks imported calculation rules before they are accepted. validate gathers every rule number
 * and every entry's salary item number across the batch. It then runs two bulk lookups: the tax
 * tags of enabled, status C salary items, and the after-calculation types of payroll scenes that
 * reference status C rules. Both maps go to validSalary for each rule, which checks the amount
 * types of the total and net salary items, each entry's data source, result cover, tax tag and
 * payout flags, and, for rules a scene references, that the after-calculation type is unchanged.
 */
package kd.swc.hsas.opplugin.validator.basedata;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.swc.hsas.business.service.CalItemGroupServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.util.SWCStringUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * 导入--计算规则
 */
public class CalRuleImportValidator extends AbstractValidator {
    
    public static final String AMOUNT = "amount";
    /**
     * Bit flags for checkValidAmountType: 1 marks the total salary item and 16 the net salary
     * item. 17 is both bits together, so XOR-ing 17 with the flags that are set gives 0 only when
     * both items are wrong.
     */
    public static final int TOTAL_SALARY_TYPE_WRONG = 1;
    public static final int NET_SALARY_TYPE_WRONG = 16;
    public static final int ALL_SALARY_TYPE_WRONG = 17;

    @Override
    public void validate() {
        // Without this option variable the validator adds no messages at all.
        if (getOption().containsVariable("importtype")) {
            // Both lists collect values across the whole batch so each lookup below runs once
            // rather than once per rule. Duplicates are kept and only repeat values inside the in
            // filter.
            List<String> salaryItemNumberList = new ArrayList<>(10);
            List<String> calruleNumberList = new ArrayList<>(10);
            ExtendedDataEntity[] dataEntities = this.getDataEntities();
            for (ExtendedDataEntity dataEntitity : dataEntities) {
                DynamicObject dataEntity = dataEntitity.getDataEntity();
                String calNumber = dataEntity.getString("number");
                calruleNumberList.add(calNumber);
                DynamicObjectCollection dynamicObjectCollection = dataEntity.getDynamicObjectCollection("calruleitementry");
                dynamicObjectCollection.forEach(param -> {
                    DynamicObject salaryItem = param.getDynamicObject("salaryitem");
                    // An entry without a salary item adds nothing to the tax tag lookup.
                    if (salaryItem == null) {
                        return;
                    }
                    String number = salaryItem.getString("number");
                    if (number != null) {
                        salaryItemNumberList.add(number);
                    }
                });
            }
            // Stays empty when no entry yields a salary item number. Later get calls then return
            // null, and the tax tag checks treat every item as not being tag 2.
            Map<String, String> salaryItemMap = new HashMap<>(dataEntities.length);
            if (salaryItemNumberList.size() > 0) {
                QFilter fIdFilter = new QFilter("number", "in",salaryItemNumberList);
                fIdFilter.and(new QFilter("enable", "=", "1"));
                fIdFilter.and(new QFilter("status", "=", "C"));
                DynamicObject[] dataByFids = CalItemGroupServiceHelper.getDataByFids(new QFilter[]{fIdFilter});
                // Maps salary item number to taxtag, and the first record read wins when two share
                // a number. Items that are not enabled or not in status C are absent, so they read
                // as having no tax tag.
                salaryItemMap = Arrays.stream(dataByFids).collect(Collectors.toMap(key -> key.getString("number"), value -> value.getString("taxtag"), (v1, v2) -> v1));
            }
            // Keyed by rule number; a rule missing from this map is not referenced by any scene
            // the query kept.
            Map<String, String> dataMap = querypayRollScenes(calruleNumberList);
            for (ExtendedDataEntity dataEntitity : dataEntities) {
                validSalary(dataEntitity, salaryItemMap, dataMap);
            }
        }
    }

    /**
     * Runs every per-rule check in turn. Each check adds its own messages, so one rule can collect
     * several errors.
     */
    private void validSalary(ExtendedDataEntity dataEntitity, Map<String, String> salaryItemMap, Map<String, String> dataMap) {
        DynamicObject hsasCalrule = dataEntitity.getDataEntity();
        checkValidAmountType(dataEntitity);
        checkValidCalRuleItemEntry(dataEntitity, salaryItemMap);
        isAllowResultCover(dataEntitity);
        String calNumber = hsasCalrule.getString("number");
        // The unchanged after-calculation type check runs only when a referencing scene recorded a
        // non-empty type for this rule number.
        if (SWCStringUtils.isNotEmpty(dataMap.get(calNumber))) {
            ischangedCalRul(dataEntitity, dataMap);
        }
    }
    
    /**
     * Compares the imported aftercaltype with the one stored on the referencing payroll scene. For
     * example, an imported 1 against a stored 2 adds the error, while equal values add nothing.
     */
    private void ischangedCalRul(ExtendedDataEntity dataEntitity, Map<String, String> dataMap) {
        DynamicObject hsasCalrule = dataEntitity.getDataEntity();
        String errorRowMsg = "";
        boolean flag = false;
        String number = hsasCalrule.getString("number");
        String afterCalType = hsasCalrule.getString("aftercaltype");
        if (!SWCStringUtils.equals(afterCalType, dataMap.get(number))) {
            errorRowMsg = ResManager.loadKDString("计算规则已被薪资核算场景引用，“核算后处理类型”请与变更前保持一致。",
                           "CalRuleImportValidator_8", "swc-hsas-opplugin",new Object[0]);
            flag = true;
        }
        if (flag) {
            this.addErrorMessage(dataEntitity, errorRowMsg);
        }
    }
    
    /**
     * 查询引用了已审核计算规则的薪资核算场景，返回计算规则编码与核算后处理类型的映射
     */
    private static HashMap<String, String> querypayRollScenes(List<String> calruleNumberList) {
        // Works in two steps: first the boid of each status C rule with one of the given numbers,
        // then the payroll scenes whose calrule.id is among those boids.
        HashMap<String, String> dataMap = new HashMap<>(10);
        Set<Long> pkList = new HashSet<>(10);
        SWCDataServiceHelper helperCal = new SWCDataServiceHelper("hsas_calrule");
        String selectCalProperties = "boid,name,number,aftercaltype";
        QFilter pkFilterCal = new QFilter("number", "in", calruleNumberList);
        QFilter statusFilterCal = new QFilter("status", "=", "C");
        statusFilterCal.and(pkFilterCal);
        QFilter[] filtersCal = {statusFilterCal};
        DynamicObject[] queryCal = helperCal.load(selectCalProperties, filtersCal);
        for (DynamicObject dynamicObject : queryCal) {
            pkList.add(dynamicObject.getLong("boid"));
        }
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_payrollscene");
        String selectProperties = "name,number,aftercaltype,status,datastatus,calrule.number";
        // Scenes are matched on calrule.id against the boid values collected above.
        QFilter pkFilter = new QFilter("calrule.id", "in", pkList);
        QFilter[] filters = {pkFilter};
        DynamicObject[] query = helper.load(selectProperties, filters);
        for (DynamicObject dynamicObject : query) {
            // A scene is skipped only when its datastatus is -2 and its status is C at the same
            // time; every other scene is kept. When several kept scenes reference one rule number,
            // the last one read sets the value.
            if (!dynamicObject.getString("datastatus").equals("-2") || !dynamicObject.getString("status").equals("C")) {
                dataMap.put(dynamicObject.getString("calrule.number"), dynamicObject.getString("aftercaltype"));
            }
        }
        return dataMap;
    }

    /**
     * Adds one error for each entry whose datasource is 4 while allowresultcover is anything other
     * than 1. The message names that entry's salary item number.
     */
    private void isAllowResultCover(ExtendedDataEntity dataEntitity) {
        DynamicObject hsasCalrule = dataEntitity.getDataEntity();
        String errorMsg = ResManager.loadKDString("薪酬项目“{0}”的数据来源是结果覆盖，必须允许结果覆盖。", "CalRuleImportValidator_3", "swc-hsas-opplugin", new Object[0]);
        /* ⑦计算规则主表，分录中。数据来源=结果覆盖，则允许结果覆盖必须=是。 */
        DynamicObjectCollection calRuleItemEntryList = hsasCalrule.getDynamicObjectCollection("calruleitementry");
        for (DynamicObject calRuleItemEntry : calRuleItemEntryList) {
            String dataSource = calRuleItemEntry.getString("datasource");
            String allowResultCover = calRuleItemEntry.getString("allowresultcover");
            DynamicObject salaryItem = calRuleItemEntry.getDynamicObject("salaryitem");
            String salaryItemNumber = salaryItem == null ? null : salaryItem.getString("number");
            if ("4".equals(dataSource) &&
                    !"1".equals(allowResultCover)) {
                this.addErrorMessage(dataEntitity, MessageFormat.format(errorMsg, salaryItemNumber));
            }
        }
    }
    
    /**
     * Checks each entry against the rule-level opentaxcal flag and the tax tag looked up by salary
     * item number. Each entry adds at most one message, and when several checks fail, only the
     * message from the last failing check is reported.
     */
    private void checkValidCalRuleItemEntry (ExtendedDataEntity dataEntitity, Map<String, String> salaryItemMap) {
        DynamicObject hsasCalrule = dataEntitity.getDataEntity();
        String openTaxCal = hsasCalrule.getString("opentaxcal");
        /* 个税标签为个税结果项目(2)时，数据来源须为个税云服务(6)，反之亦然；
        数据来源为个税云服务时，不允许结果覆盖；
        开启个税计算且个税标签为个税结果项目时，实发项目必须为否 */
        String errorRowMsg = "";
        DynamicObjectCollection dynamicObjectCollection = hsasCalrule.getDynamicObjectCollection("calruleitementry");
        for (DynamicObject calRulItem: dynamicObjectCollection) {
            // Reset for each entry so that a message from an earlier entry is never reported for
            // this one.
            errorRowMsg = "";
            boolean flag = false;
            DynamicObject salaryItem = calRulItem.getDynamicObject("salaryitem");
            String salaryItemNumber = salaryItem == null ? null : salaryItem.getString("number");
            String dataSource = calRulItem.getString("datasource");
            // With opentaxcal 1, tax tag 2 and data source 6 must go together. For example, tag 2
            // with source 5 fails the first check, and a null tag with source 6 fails the second.
            if (null != openTaxCal && SWCStringUtils.equals(openTaxCal, "1")) {
                String taxTag = salaryItemMap.get(salaryItemNumber);
                if (SWCStringUtils.equals("2", taxTag) && !SWCStringUtils.equals("6", dataSource) ) {
                    errorRowMsg = ResManager.loadKDString("当中国个税服务为“中国个税云计算服务”时，“个税标签”字段值等于“个税结果项目”"
                                                              + "的薪酬项目，“数据来源”字段的值为“个税云服务”且不能修改。", "CalRuleImportValidator_4",
                                                          "swc-hsas-opplugin",new Object[0]);
                    flag = true;
                }
                if (!SWCStringUtils.equals("2", taxTag) && SWCStringUtils.equals("6", dataSource) ) {
                    errorRowMsg = ResManager.loadKDString("当中国个税服务为“中国个税云计算服务”时，“个税标签”字段值等于“个税结果项目”"
                                                              + "的薪酬项目，“数据来源”字段的值才能维护为“个税云服务”。", "CalRuleImportValidator_5",
                                                          "swc-hsas-opplugin",new Object[0]);
                    flag = true;
                }
            } else {
                // When opentaxcal is not 1, no entry may use data source 6, whatever its tax tag.
                if ( SWCStringUtils.equals("6", dataSource) ) {
                    errorRowMsg = ResManager.loadKDString("当中国个税服务为“中国个税云计算服务”时，“个税标签”字段值等于“个税结果项目”"
                                                              + "的薪酬项目，“数据来源”字段的值才能维护为“个税云服务”。", "CalRuleImportValidator_5",
                                                          "swc-hsas-opplugin",new Object[0]);
                    flag = true;
                }
            }
            String allowResultCover = calRulItem.getString("allowresultcover");
            // Data source 6 also requires allowresultcover to be exactly 0, so a null value fails
            // too.
            if (SWCStringUtils.equals("6", dataSource) && !SWCStringUtils.equals("0", allowResultCover)) {
                errorRowMsg = ResManager.loadKDString("数据来源为个税云服务时，允许结果覆盖只能为否。", "CalRuleImportValidator_6",
                                                      "swc-hsas-opplugin",new Object[0]);
                flag = true;
            }

            String taxTag = salaryItemMap.get(salaryItemNumber);
            String isPayOutItem = calRulItem.getString("ispayoutitem");
            // With opentaxcal 1 and tax tag 2, ispayoutitem must be exactly 0.
            if (null != openTaxCal && SWCStringUtils.equals(openTaxCal, "1") && SWCStringUtils.equals("2", taxTag)
                    && !SWCStringUtils.equals("0", isPayOutItem)) {
                errorRowMsg = ResManager.loadKDString("当薪酬项目的个税标签为“个税结果项目”时，"
                                                              + "实发项目必须为“否”。", "CalRuleImportValidator_7",
                                                          "swc-hsas-opplugin",new Object[0]);
                flag = true;
            }
            if (flag ) {
                this.addErrorMessage(dataEntitity, errorRowMsg);
            }
        }
    }

    
    /**
     * Reports a total or net salary item, or both, whose data type showtype is not amount, using
     * one message. A rule with either item unset never gets an error for that item.
     */
    private void checkValidAmountType(ExtendedDataEntity dataEntitity){
        DynamicObject hsasCalrule = dataEntitity.getDataEntity();
        String number = hsasCalrule.getString("number");
        DynamicObject totalSalary = hsasCalrule.getDynamicObject("totalsalary");
        DynamicObject netSalary = hsasCalrule.getDynamicObject("netsalary");
        /*⑪总薪资、净薪资维护的薪酬项目必须为金额类型*/
        int totalSalaryType = 0;
        int netSalaryType = 0;
        if (Objects.nonNull(totalSalary) && !AMOUNT.equals(totalSalary.get("datatype.showtype"))) {
            totalSalaryType = TOTAL_SALARY_TYPE_WRONG;
        }
        if (Objects.nonNull(netSalary) && !AMOUNT.equals(netSalary.get("datatype.showtype"))) {
            netSalaryType = NET_SALARY_TYPE_WRONG;
        }
        // Worked values: both wrong gives 17^16^1 = 0, so the combined message is used. Only total
        // wrong gives 16 and falls to the next branch, only net wrong gives 1, and neither wrong
        // gives 17, where no branch matches and no message is added.
        int allSalaryType = ALL_SALARY_TYPE_WRONG ^netSalaryType^totalSalaryType ;
        String errorMsg = "";
        if (allSalaryType  == 0) {
            errorMsg = ResManager.loadKDString("%s：“总薪资”、“净薪资”维护的薪酬项目必须为金额类型。", "CalRuleImportValidator_1",
                                               "swc-hsas-opplugin", new Object[0]);
            errorMsg = String.format(Locale.ROOT, errorMsg, number);
        } else if ((totalSalaryType ^ TOTAL_SALARY_TYPE_WRONG) == 0) {
            errorMsg = ResManager.loadKDString("%s： “总薪资”维护的薪酬项目必须为金额类型。", "CalRuleImportValidator_0", "swc-hsas-opplugin",
                                               new Object[0]);
            errorMsg = String.format(Locale.ROOT, errorMsg, number);
        } else if ((netSalaryType ^ NET_SALARY_TYPE_WRONG) == 0) {
            errorMsg = ResManager.loadKDString("%s： 净薪资维护的薪酬项目必须为金额类型。", "CalRuleImportValidator_2",
                                               "swc-hsas-opplugin",new Object[0]);
            errorMsg = String.format(Locale.ROOT, errorMsg, number);
        }
        if (StringUtils.isNotBlank(errorMsg)) {
            this.addErrorMessage(dataEntitity, errorMsg);
        }
    }
}
