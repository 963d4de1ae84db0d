/*
 * Validates payroll calculation rules before save, submit, audit and confirm-change operations,
 * adding error messages to each rule entity that fails. validate runs everything. It first caches
 * the tax-service switch in the option variables and looks up the after-calculation type of rules
 * that payroll scenes already use. On import, it then resolves each entry's source name into a
 * formula, business item or standard item and drops any entity whose lookups fail. Each remaining
 * entity passes header checks (area type against country, and the Chinese tax service mode) before
 * checkEntryData walks its item entries row by row. The checks also write to entries: some data
 * sources, result-cover flags, proration rules and resolved references are set during validation.
 */
package kd.swc.hsas.opplugin.validator.basedata;

import com.google.common.collect.Lists;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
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
import kd.bos.orm.query.QFilter;
import kd.bos.util.CollectionUtils;
import kd.swc.hsas.business.cal.calrule.CalRuleCommonService;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.business.taxservice.TaxCalServiceHelper;
import kd.swc.hsbp.common.constants.SWCBaseConstants;
import kd.swc.hsbp.common.enums.DataTypeEnum;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCObjectUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.opplugin.validator.SWCDataBaseValidator;

/**
 * 计算规则保存校验器
 */
public class CalRuleSaveValidator extends SWCDataBaseValidator {
    /**国家/地区-通用**/
    private static final String FIELD_AREATYPE_GENERAL = "1";
    /**国家/地区-指定**/
    private static final String FIELD_AREATYPE_ASSIGN = "2";
    /** 导入时不允许变更的字段：编码、地区、国家 */
    private static final Set<String> MUST_FIXED_FIELD_SET = new LinkedHashSet<>(Arrays.asList(
            "number", "areatype", "country.id"));

    /**
     * Per-entity checks run only for the operation keys listed below; any other key gets only the
     * base validation. Most header checks end with continue, so an entity gets at most one of
     * those messages before its entries are examined.
     */
    @Override
    public void validate() {
        // Base-class checks run first, and the messages added below sit alongside theirs.
        super.validate();
        // Read once per call. getEnableTax stores the value in the option variables, so later
        // reads on the same option skip the tax service call.
        String enableTax = this.getEnableTax();
        // Built from the option and the whole batch. Only a non-null instance turns on the
        // import-only checks inside the loop.
        CalRuleCommonService instanceForImport = CalRuleCommonService.createInstanceForImport(this.getOption(),
                this.dataEntities);
        // Option variables carry flags such as save, isDetail and importtype, which switch checks
        // on and off below.
        Map<String, String> variables = this.getOption().getVariables();

        if ("save".equals(this.getOperateKey()) || "submit".equals(this.getOperateKey())
                || "audit".equals(this.getOperateKey()) || "confirmchange".equals(this.getOperateKey())
                || "confirmchange".equals(this.getOperateKey())) {
            // Queried once for the whole batch before the loop. It maps rule number to the stored
            // after-calculation type for rules that payroll scenes reference, and is read only on
            // save and confirmchange.
            Map<String, String> dataMap = querypayRollScenes();
            // On import this returns only entities whose source names all resolved, so entities
            // that failed there skip every check in this loop. Otherwise it returns every entity.
            ExtendedDataEntity[] dataEntities = batchFillFormulaOrItem();
            for (ExtendedDataEntity dataEntity : dataEntities) {
                // A draft being saved only needs a valid area type and country pair; all other
                // checks wait until it is no longer a draft.
                if (variables.containsKey("save")
                    && dataEntity.getDataEntity().getBoolean("isdraft")){
                    checkAreaTypeAndCountry(dataEntity);
                    continue;
                }
                if (instanceForImport != null) {
                    // On import, number, area type and country must match the stored record; a
                    // change ends the checks for this entity.
                    if (instanceForImport.checkFexFieldChangedWhenImport(dataEntity, MUST_FIXED_FIELD_SET)) {
                        addErrorMessage(dataEntity,
                                ResManager.loadKDString("导入时不允许修改编码和国家/地区。", "CalRuleSaveValidator_16",
                                        "swc-hsas-opplugin", new Object[] {}));
                        continue;
                    }

                    // Status starts from the incoming entity but is replaced by the stored
                    // record's status when the import map holds a record with the same id. For
                    // example, an incoming row with status A and a stored record with status C
                    // gives C, so a changed opentaxcal is refused.
                    String status = dataEntity.getDataEntity().getString("status");
                    Map<Long, DynamicObject> importDyMap = instanceForImport.getImportDyMap();
                    if (importDyMap != null) {
                        DynamicObject dynamicObjectDB =
                                importDyMap.get(dataEntity.getDataEntity().getLong("id"));
                        if (dynamicObjectDB != null) {
                            status = dynamicObjectDB.getString("status");
                        }
                    }
                    // Outside status A, the Chinese tax service field may not change on import.
                    if (!StringUtils.equals(status, "A") && instanceForImport
                            .checkFexFieldChangedWhenImport(dataEntity, Lists.newArrayList("opentaxcal"))) {
                        addErrorMessage(dataEntity, ResManager
                                .loadKDString("“中国个税服务”字段值不允许变更，请调整后重试。", "CalRuleSaveValidator_22", "swc-hsas-opplugin", new Object[0]));
                        continue;
                    }
                }

                DynamicObject dynamicObject = dataEntity.getDataEntity();
                // Submitting a draft stops here unless the request comes from the detail page;
                // checkIsDraft adds the message itself.
                if (SWCStringUtils.equals("submit", getOperateKey()) &&
                        checkIsDraft(dataEntity, variables.containsKey("isDetail"))) {
                    continue;
                }
                // 校验国家/地区
                checkAreaTypeAndCountry(dataEntity);
                // These three values feed the two mode checks below. Both treat an empty or
                // general area type, or an assigned country other than the China constant, as
                // non-China.
                String areatype = dynamicObject.getString("areatype");
                long countryId = dynamicObject.getLong("country.id");
                String openTaxCal = dynamicObject.getString("opentaxcal");
                // 国家/地区不为中国时，中国个税服务不能为中国个税云计算服务
                if ((SWCStringUtils.isEmpty(areatype) || FIELD_AREATYPE_GENERAL.equals(areatype)
                        || (FIELD_AREATYPE_ASSIGN.equals(areatype) && countryId != SWCBaseConstants.COUNTRY_ID_CHINA))
                        && "1".equals(openTaxCal)) {
                    addErrorMessage(dataEntity, ResManager.loadKDString("“国家/地区”字段值不为“中国”时，“中国个税服务”字段值不能为“中国个税云计算服务”。",
                            "CalRuleSaveValidator_20", "swc-hsas-opplugin", new Object[0]));
                    continue;
                }
                // 国家/地区不为中国时，中国个税服务不能为启用
                if ((SWCStringUtils.isEmpty(areatype) || FIELD_AREATYPE_GENERAL.equals(areatype)
                        || (FIELD_AREATYPE_ASSIGN.equals(areatype) && countryId != SWCBaseConstants.COUNTRY_ID_CHINA))
                        && "2".equals(openTaxCal)) {
                    addErrorMessage(dataEntity, ResManager.loadKDString("“国家/地区”字段值不为“中国”时，“中国个税服务”字段值不能为“启用”。",
                            "CalRuleSaveValidator_25", "swc-hsas-opplugin", new Object[0]));
                    continue;
                }
                // 个税云计算参数关闭时，中国个税服务不能为中国个税云计算服务
                if (StringUtils.equals(enableTax, "0")
                        && "1".equals(openTaxCal)) {
                    // enableTax 0 means the system switch is off (see getEnableTax), so opentaxcal
                    // 1 is refused; 2, 0 and any other value pass here.
                    addErrorMessage(dataEntity, ResManager.loadKDString("当“薪酬基础服务>系统参数>个税计算模式:启用中国个税云计算服务”参数为关闭时，“中国个税服务”字段值只能为“启用”或“不启用”。",
                            "CalRuleSaveValidator_23", "swc-hsas-opplugin", new Object[0]));
                    continue;
                }
                // 个税云计算参数打开时，中国个税服务不能为启用
                if (StringUtils.equals(enableTax, "1")
                        && "2".equals(openTaxCal)) {
                    // With the switch on, 2 is refused. Together the two checks allow only one of
                    // 1 and 2 for each switch state, while 0 always passes.
                    addErrorMessage(dataEntity, ResManager.loadKDString("启用”中国个税云计算服务”参数为打开时，“中国个税服务”字段值只能为“中国个税云计算服务”或“不启用”。",
                            "CalRuleSaveValidator_26", "swc-hsas-opplugin", new Object[0]));
                    continue;
                }

                // A rule with no item entries skips the entry checks and also the
                // after-calculation type check further down.
                DynamicObjectCollection entryentityColl =
                        (DynamicObjectCollection)dynamicObject.get("calruleitementry");
                if (entryentityColl == null || entryentityColl.size() == 0) {
                    continue;
                }
                // 校验总薪资、净薪资 是不是在工资项目列中
                this.checkNetAndTotalSalaryItem(dataEntity, entryentityColl, dynamicObject);
                // 校验分录数据
                checkEntryData(dataEntity, entryentityColl, dynamicObject);
                // 校验保存时，核算后处理类型是否变更
                if (SWCStringUtils.equals("confirmchange", getOperateKey())
                    || SWCStringUtils.equals("save",getOperateKey())){
                    String number = dynamicObject.getString("number");
                    // Only numbers found in dataMap with a non-empty stored type are compared. For
                    // example, dataMap holding R001 with type 1 and an entity R001 with type 2
                    // gives a fatal error.
                    if (SWCStringUtils.isNotEmpty(dataMap.get(number))){
                        if(!SWCStringUtils.equals(dataMap.get(number),dynamicObject.getString("aftercaltype"))){
                            addFatalErrorMessage(dataEntity,
                                    ResManager.loadKDString("计算规则已被薪资核算场景引用，“核算后处理类型”请与变更前保持一致。",
                                            "CalRuleSaveValidator_21", "swc-hsas-opplugin", new Object[0]));
                        }
                    }
                }

            }
        }
    }

    /**
     * 获取系统“启用中国个税计算服务”参数:0不启用，1启用
     */
    public String getEnableTax() {
        // The empty default marks a missing cache entry. Only then is the tax service asked
        // whether China's tax calculation is enabled, and the answer is stored as 1 or 0 under
        // key_enableTax.
        String enableTax = this.getOption().getVariableValue("key_enableTax", "");
        if (StringUtils.isEmpty(enableTax)) {
            enableTax = TaxCalServiceHelper.getTaxCalEnableStatusByCountryId(SWCBaseConstants.COUNTRY_ID_CHINA) ?
                    "1" : "0";
            this.getOption().setVariableValue("key_enableTax", enableTax);
        }
        return enableTax;
    }

    /**
     * 查询被薪资核算场景引用的计算规则当前版本的核算后处理类型
     */
    private HashMap<String, String> querypayRollScenes(){
        // Builds the number-to-type map in up to three queries. Audited rules with the batch's
        // numbers give boid ids; payroll scenes referencing those ids are read; and, if any scene
        // counts as a reference, the audited current versions supply the map values.
        HashMap<String, String> dataMap = new HashMap<String, String>(10);
        Set<Long> pkList = new HashSet<>(10);
        // 获取所有计算规则编号
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        Set<String> billNos = new HashSet<>(10);
        for (ExtendedDataEntity dataEntity : dataEntities) {
            billNos.add(dataEntity.getDataEntity().getString("number"));
        }
        SWCDataServiceHelper helperCal = new SWCDataServiceHelper("hsas_calrule");
        String selectCalProperties = "boid,name,number,aftercaltype";
        // 过滤已审核的计算规则
        QFilter pkFilterCal = new QFilter("number", "in", billNos);
        QFilter statusFilterCal = new QFilter("status", "=", "C");
        // statusFilterCal now holds both conditions and is the only element of filtersCal, so
        // changing it later also changes what filtersCal queries.
        statusFilterCal.and(pkFilterCal);
        QFilter[] filtersCal ={statusFilterCal};
        DynamicObject[] queryCal = helperCal.query(selectCalProperties, filtersCal);
        for(DynamicObject dynamicObject : queryCal){
            // Scenes are matched against these boid values through calrule.id below.
            pkList.add(dynamicObject.getLong("boid"));
        }

        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_payrollscene");
        String selectProperties = "name,number,aftercaltype,status,datastatus";
        QFilter pkFilter = new QFilter("calrule.id", "in", pkList);
        List<DynamicObject> dynamicObjectList = new ArrayList<>(10);
        QFilter[] filters = { pkFilter};
        DynamicObject[] query = helper.query(selectProperties, filters);
        // A scene whose datastatus is -2 while its status is C is left out; every other scene
        // counts as a reference.
        for (DynamicObject dynamicObject : query) {
            if (!(dynamicObject.getString("datastatus").equals("-2")
                    && dynamicObject.getString("status").equals("C"))) {
                dynamicObjectList.add(dynamicObject);
            }
        }
        // 存在引用计算规则的薪资核算场景时
        if (dynamicObjectList.size() > 0) {
            // 查询计算规则当前版本
            QFilter statusFilterCalVer = new QFilter("iscurrentversion",
                    "=", "1");
            // and() changes statusFilterCal in place, so filtersCal, which still holds it, now
            // also requires iscurrentversion 1 without a new array.
            statusFilterCal.and(statusFilterCalVer);
            // All batch numbers with an audited current version enter the map. The scene list only
            // decides whether this query runs at all.
            DynamicObject[] queryVer = helperCal.query(selectCalProperties, filtersCal);
            for (DynamicObject dynamicObject : queryVer) {
                String aftercaltype = dynamicObject.getString("aftercaltype");
                String number = dynamicObject.getString("number");
                // If two rows share a number, the later row overwrites the earlier one.
                dataMap.put(number,aftercaltype);
            }
        }
        // The map is empty when no scene refers to these rules, which makes the later
        // after-calculation check do nothing.
        return dataMap;
    }

    /**
     * 校验总薪资、净薪资 是不是在工资项目列表的数据中
     */
    private void checkNetAndTotalSalaryItem(ExtendedDataEntity dataEntity,
                                            DynamicObjectCollection entryentityColl, DynamicObject calRuleObj) {
        // The total and net salary items chosen on the rule header must appear among the entries'
        // salary item ids.
        DynamicObject calRule = dataEntity.getDataEntity();
        long totalItemId = calRule.getLong("totalsalary.id");
        long netItemId = calRule.getLong("netsalary.id");
        String afterCalType = calRule.getString("aftercaltype");
        // Salary item ids of all entries in entry order; contains below is a linear search over
        // this list.
        List<Long> salaryItemIdList = entryentityColl.stream()
                .map(obj -> obj.getLong("salaryitem.id")).collect(Collectors.toList());
        String openTaxCal = calRuleObj.getString("opentaxcal");
        // When the tax service is not 0 and the after-calculation type is not 2, both items must
        // be in the list, with no exemption for an unset item.
        if(!SWCStringUtils.equals(openTaxCal,"0")){
            if (!SWCStringUtils.equals(afterCalType, "2")) {
                if (!salaryItemIdList.contains(totalItemId)) {
                    addErrorMessage(dataEntity, ResManager.loadKDString("总薪资维护的薪酬项目未在“薪酬项目”列中。",
                            "CalRuleSaveValidator_13", "swc-hsas-opplugin", new Object[0]));
                }
                if (!salaryItemIdList.contains(netItemId)) {
                    addErrorMessage(dataEntity, ResManager.loadKDString("指定为净薪资的薪酬项目未包含在“薪酬项目构成及计算公式”中。",
                            "CalRuleSaveValidator_11", "swc-hsas-opplugin", new Object[0]));
                }
            }
        }
        // For type 2 only items that are set (id above 0) are checked, so an empty total or net
        // item is allowed. With tax service 0 and another type, neither item is checked.
        if (SWCStringUtils.equals(afterCalType, "2")) {
            if (!salaryItemIdList.contains(totalItemId) && totalItemId > 0) {
                addErrorMessage(dataEntity,
                        ResManager.loadKDString("总薪资维护的薪酬项目未在“薪酬项目”列中。",
                                "CalRuleSaveValidator_13", "swc-hsas-opplugin", new Object[0]));
            }
            if (!salaryItemIdList.contains(netItemId) && netItemId > 0) {
                addErrorMessage(dataEntity, ResManager.loadKDString("指定为净薪资的薪酬项目未包含在“薪酬项目构成及计算公式”中。",
                        "CalRuleSaveValidator_11", "swc-hsas-opplugin", new Object[0]));
            }
        }
    }

    /**
     * Walks the entries in order with a 1-based index that matches the row numbers in messages,
     * skipping rows without a salary item. Each row runs a chain of checks, and most failures end
     * that row with continue. The loop also records positions and flags for two checks after it:
     * after-tax rows must not come before the last pre-tax row, and the cloud tax service in an
     * assigned area needs all four item kinds.
     */
    private void checkEntryData(ExtendedDataEntity dataEntity,
                                DynamicObjectCollection entryentityColl, DynamicObject calRuleObj) {

        int index = 0;
        boolean haveNoItemForPreTax = false;// 是否存在税前的非个税项目
        boolean haveNoItemForAfterTax = false;// 是否存在税后的非个税项目
        boolean havaSourceItem = false;// 是否存在个税源项目
        boolean havaResultItem = false;// 是否存在个税结果项目

        // 中国个税服务
        String openTaxCal = calRuleObj.getString("opentaxcal");
        // 上一个税前项目的序号
        int lastPreTaxItemIndex = 0;
        // 上个税后项目序号集合
        List<Integer> afterTaxItemIndexList = new ArrayList<>(10);

        // 第三方算税
        boolean isTrdTaxCal = calRuleObj.getBoolean("istrdtaxcal");
        // 第三方算税携带的个税种类
        DynamicObjectCollection trdTaxCalCategories = calRuleObj.getDynamicObjectCollection("trdtaxcalcategories");
        // 第三方算税对接方式
        String trdTaxCalMethod = calRuleObj.getString("trdtaxcalmethod");
        // 第三方算税对接方式是否为直联渠道对接
        boolean isDirectConnect = "2".equals(trdTaxCalMethod);

        // Import rows were already resolved by batchFillFormulaOrItem, which reports empty source
        // names itself, so the source-input check runs only outside import.
        boolean isImport = this.getOption().containsVariable("importtype");

        for (DynamicObject entry : entryentityColl) {
            // The index advances first, so the first row is 1 and rows skipped for a missing
            // salary item still count.
            index++;
            DynamicObject salaryitemObj = entry.getDynamicObject("salaryitem");
            if(salaryitemObj == null){
                continue;
            }
            // 校验来源公式/项目是否填写
            if (!isImport && !checkSourceItemInput(dataEntity, entry, index)) {
                continue;
            }
            // 收集税前税后项目
            if ("0".equals(salaryitemObj.getString("calblock"))) {
                // Only the last pre-tax position is kept, because one later pre-tax row is enough
                // to make every earlier after-tax row misplaced. For example, calblocks 0, 1, 0
                // give a last pre-tax position of 3 and an after-tax list of [2], so row 2 is
                // reported. Rows that failed the source-input check are not counted.
                lastPreTaxItemIndex = index;
            } else {
                afterTaxItemIndexList.add(index);
            }
            // 仅系统分类为“社会保险扣减”的薪酬项目，可设置数据来源为“社保业务数据”
            long salaryitemtypeId = salaryitemObj.getLong("salaryitemtype.id");
            // Data source 8 is refused for every salary item type id except the one hard-coded
            // here.
            if (1393357138549742592L != salaryitemtypeId && "8".equals(entry.getString("datasource"))) {
                addErrorMessage(dataEntity, String.format(Locale.ROOT,
                        ResManager.loadKDString("第%s行分录，仅薪酬项目系统分类为“社会保险扣减”的薪酬项目，可设置数据来源为“社保业务数据”。",
                                "CalRuleSaveValidator_24", "swc-hsas-opplugin", new Object[0]), index));
                continue;
            }
            boolean isAdditionalDecuction = salaryitemObj.getBoolean("isadditionaldecuction");
            DynamicObject taxCategory = salaryitemObj.getDynamicObject("taxcategory");
            String ds = entry.getString("datasource");
            // 非专项附加扣除的薪酬项目，数据来源不能为专项附加扣除
            if(!isAdditionalDecuction && SWCStringUtils.equals(ds, "5")){
                addErrorMessage(dataEntity, String.format(Locale.ROOT,
                        ResManager.loadKDString("第%s行分录，只有属于“第三方算税种类”设置的个税种类、且薪酬项目系统分类为“法定税款扣减”的薪酬项目，可设置“数据来源”为“第三方算税”。",
                                "CalRuleSaveValidator_27", "swc-hsas-opplugin", new Object[0]), index));
                continue;
            }
            //【中国个税服务】不为” 启用“时，数据来源不允许为【专项附加扣除】
            if(!SWCStringUtils.equals(openTaxCal, "2")
                    && SWCStringUtils.equals(ds, "5")){
                addErrorMessage(dataEntity, String.format(Locale.ROOT,
                        ResManager.loadKDString("第%s行分录，中国个税服务不为 ”启用“时，数据来源不允许为“专项附加扣除”。",
                                "CalRuleSaveValidator_30", "swc-hsas-opplugin", new Object[0]), index));
                continue;
            }
            //【中国个税服务】不为” 启用“时，数据来源不允许为【第三方算税】
            if(!SWCStringUtils.equals(openTaxCal, "2")
                    && SWCStringUtils.equals(ds, "7")){
                addErrorMessage(dataEntity, String.format(Locale.ROOT,
                        ResManager.loadKDString("第%s行分录，中国个税服务不为 ”启用“时，数据来源不允许为“第三方算税”。",
                                "CalRuleSaveValidator_31", "swc-hsas-opplugin", new Object[0]), index));
                continue;
            }
            // 启用第三方算税（直联渠道对接或设置了第三方算税种类），且个税种类属于第三方算税种类、
            // 薪酬项目为法定税款扣减时，数据来源必须为第三方算税
            if (isTrdTaxCal && (isDirectConnect || !SWCObjectUtils.isEmpty(trdTaxCalCategories))
                    && !SWCObjectUtils.isEmpty(taxCategory)) {
                // With direct connect, every tax category counts as covered. Otherwise the item's
                // tax category id must equal the fbasedataid id of one configured category,
                // compared as strings.
                boolean isExisted = isDirectConnect || trdTaxCalCategories.stream().anyMatch(trdTaxCalCategory -> SWCStringUtils
                        .equals(trdTaxCalCategory.getString("fbasedataid.id"), taxCategory.getString("id")));
                // A covered tax category together with the hard-coded statutory tax type id makes
                // data source 7 mandatory for this row.
                if (isExisted && 1393357394762992640L == salaryitemtypeId && !SWCStringUtils.equals(ds, "7")) {
                    addErrorMessage(dataEntity, String.format(Locale.ROOT,
                            ResManager.loadKDString("第%s行分录，属于“第三方算税种类”设置的个税种类、且薪酬项目系统分类为“法定税款扣减”的薪酬项目，数据来源必须为“第三方算税”。",
                                    "CalRuleSaveValidator_28", "swc-hsas-opplugin", new Object[0]), index));
                    continue;
                }
            }
            //第三方算税类别
            if (SWCStringUtils.equals(ds, "7")) {
                // Choosing 7 needs the third-party switch, either direct connect or a non-empty
                // category list, and a tax category on the salary item.
                if (!isTrdTaxCal || (!isDirectConnect && SWCObjectUtils.isEmpty(trdTaxCalCategories)) || SWCObjectUtils.isEmpty(taxCategory)) {
                    addErrorMessage(dataEntity,
                            String.format(Locale.ROOT,
                                    ResManager.loadKDString(
                                            "第%s行分录，只有属于“第三方算税种类”设置的个税种类、且薪酬项目系统分类为“法定税款扣减”的薪酬项目，可设置“数据来源”为“第三方算税”。",
                                            "CalRuleSaveValidator_29", "swc-hsas-opplugin", new Object[0]),
                                    index));
                    continue;
                }
                // Same coverage rule as above. The item must also carry the statutory tax type id
                // for source 7 to be kept.
                boolean isExisted = isDirectConnect || trdTaxCalCategories.stream().anyMatch(trdTaxCalCategory -> SWCStringUtils
                        .equals(trdTaxCalCategory.getString("fbasedataid.id"), taxCategory.getString("id")));
                if (!isExisted || 1393357394762992640L != salaryitemtypeId) {
                    addErrorMessage(dataEntity,
                            String.format(Locale.ROOT,
                                    ResManager.loadKDString(
                                            "第%s行分录，只有属于“第三方算税种类”设置的个税种类、且薪酬项目系统分类为“法定税款扣减”的薪酬项目，可设置“数据来源”为“第三方算税”。",
                                            "CalRuleSaveValidator_29", "swc-hsas-opplugin", new Object[0]),
                                    index));
                    continue;
                }
            }
            // 校验数据类型、是否实发项目
            long dataTypeId = entry.getLong("salaryitem.datatype.id");
            Boolean ispayoutitem = entry.getBoolean("ispayoutitem");
            // A payout row must hold an amount; non-payout rows of any data type pass.
            if (DataTypeEnum.AMOUNT.getDbId() != dataTypeId && ispayoutitem) {
                addErrorMessage(dataEntity,
                        String.format(Locale.ROOT,
                                ResManager.loadKDString("第%s行分录。只能将数据类型为“金额”的薪酬项目设置为实发项目。",
                                        "CalRuleSaveValidator_2", "swc-hsas-opplugin", new Object[0]),
                                index));
                continue;
            }

            // 分段折算规则数据校验
            if (!checkProrationRuleData(entry, dataEntity, calRuleObj, index)) {
                continue;
            }

            // The message holds a %s that checkSalaryItemArea fills with the row index through
            // String.format.
            String errorMsg = ResManager.loadKDString("第%s行分录，请填写符合国家/地区的薪酬项目。",
                    "CalRuleSaveValidator_7", "swc-hsas-opplugin", new Object[0]);
            checkSalaryItemArea(dataEntity, salaryitemObj, calRuleObj, index, errorMsg);

            // The formula goes through the same area check with its own message; rows without a
            // formula skip it.
            DynamicObject formulabaseDynamicObject = entry.getDynamicObject("formula");
            if (null != formulabaseDynamicObject) {
                errorMsg = ResManager.loadKDString("第%s行分录，请填写符合国家/地区的计算公式。",
                        "CalRuleSaveValidator_10", "swc-hsas-opplugin", new Object[0]);
                checkSalaryItemArea(dataEntity, formulabaseDynamicObject, calRuleObj, index, errorMsg);
            }

            Date bsed = dataEntity.getDataEntity().getDate("bsed");
            Date formulaBsed = entry.getDate("formula.firstbsed");
            // A formula whose first effective date lies after the rule's effective date, by
            // dayBefore, is reported. No continue follows, so the row's remaining checks still
            // run.
            if (bsed != null && formulaBsed != null && SWCDateTimeUtils.dayBefore(bsed, formulaBsed)) {
                errorMsg = ResManager.loadKDString(
                        "当前计算规则模板内存在尚未生效的计算公式，可能会导致计算错误，请重新选择公式或调整公式的最初生效日期:第{0}行分录，请填写正确的计算公式。",
                        "CalRuleSaveValidator_9", "swc-hsas-opplugin", new Object[] {index});
                addErrorMessage(dataEntity, errorMsg);
            }

            // Each row sets exactly one of the four flags: tax tag 1, then tax tag 2, otherwise
            // calculation block 0 for pre-tax, else after-tax.
            if (SWCStringUtils.equals(salaryitemObj.getString("taxtag"), "1")) {// 是否税源
                havaSourceItem = true;
            } else if (SWCStringUtils.equals(salaryitemObj.getString("taxtag"), "2")) {// 个税结果
                havaResultItem = true;
            } else if (SWCStringUtils.equals(salaryitemObj.getString("calblock"), "0")) {// 计算区段
                // 当前是非个税项且是税前项
                haveNoItemForPreTax = true;
            } else {
                // 当前是非个税项且是税后项
                haveNoItemForAfterTax = true;
            }
            // With service 0, source 6 is refused. With service 1, the data source is rewritten or
            // refused by tax tag. Any other service value adds nothing here.
            if(SWCStringUtils.equals(openTaxCal, "0")){
                // 当【中国个税服务】为“不启用”时，【数据来源】只能为“计算公式”、“业务项目”、“定调薪项目 ”及“结果覆盖”
                String dataSource = entry.getString("datasource");
                if(SWCStringUtils.equals(dataSource, "6")){
                    String salaryItemName = entry.getString("salaryitem.name");
                    errorMsg = ResManager.loadKDString("第{0}行{1}，当“中国个税服务”字段值为“不启用”时，薪酬项目“数据来源”字段值只能为“计算公式”、“业务项目”、“定调薪项目”及“结果覆盖”。",
                            "CalRuleSaveValidator_14", "swc-hsas-opplugin", new Object[] {index, salaryItemName});
                    addErrorMessage(dataEntity, errorMsg);
                }
            } else if (SWCStringUtils.equals(openTaxCal, "1")) {
                String taxTag = salaryitemObj.getString("taxtag");
                // 转换数据来源
                if (SWCStringUtils.equals(taxTag, "2")) {
                    // 个税结果项目：数据来源维护为个税云服务，是否支持结果覆盖设置为“否”
                    entry.set("datasource", "6");
                    // Tax result items under the cloud service are rewritten rather than rejected:
                    // source 6 and no result cover are set on the entry, whatever the user chose.
                    entry.set("allowresultcover", "0");
                } else if (SWCStringUtils.equals(taxTag, "1") || SWCStringUtils.equals(taxTag, "0")) {
                    // 个税源项目或非个税项目，数据来源不能为个税云服务
                    String dataSource = entry.getString("datasource");
                    // Tax tags 1 and 0 may not use source 6; other tax tag values are neither
                    // rewritten nor checked.
                    if (SWCStringUtils.equals(dataSource, "6")) {
                        errorMsg = ResManager.loadKDString("当中国个税服务为“中国个税云计算服务”时，“个税标签”字段值等于“个税结果项目”的薪酬项目，“数据来源”字段的值才能维护为“个税云服务”。",
                                "CalRuleSaveValidator_15", "swc-hsas-opplugin", new Object[0]);
                        addErrorMessage(dataEntity, errorMsg);
                    }
                }
            }

        }

        // Every after-tax position lower than the last pre-tax position is reported with its own
        // row number.
        for (Integer i : afterTaxItemIndexList) {
            if (lastPreTaxItemIndex > i) {
                addErrorMessage(dataEntity, String.format(Locale.ROOT,
                        ResManager.loadKDString("第%s行，薪酬项目计算区段为税后，计算顺序不可排列在税前项目之前。",
                                "CalRuleSaveValidator_19", "swc-hsas-opplugin", new Object[0]), i));
            }
        }

        // 中国个税云计算服务
        if (SWCStringUtils.equals(openTaxCal, "1")) {
            // 指定国家/地区时，要求包含税前非个税项目、个税源项目、个税结果项目和税后非个税项目
            String areaType = calRuleObj.getString("areatype");
            // Only an assigned area type with the cloud service requires all four flags; a general
            // or empty area type is exempt.
            if (SWCStringUtils.equals(areaType, FIELD_AREATYPE_ASSIGN)
                    && (!havaResultItem || !havaSourceItem || !haveNoItemForAfterTax || !haveNoItemForPreTax)) {
                String msg = ResManager.loadKDString(
                        "计算规则中，至少包含一个税前的非个税项目、税前的个税源项目、税后的个税结果项目、税后的非个税项目。",
                        "CalRuleSaveValidator_12", "swc-hsas-opplugin", new Object[0]);
                addErrorMessage(dataEntity, msg);
            }
        }

    }

    /**
     * Returns true when a source name is present or the selected source already has its object.
     * For sources 1, 9 and 10, a missing formula, standard item or business item adds a message
     * and returns false; other sources need nothing here.
     */
    private boolean checkSourceItemInput(ExtendedDataEntity dataEntity, DynamicObject entry, int rowIndex) {
        // 校验来源项目
        String sourceName = entry.getString("sourcename");
        // A non-empty source name ends the check early, even when the matching object field is
        // empty.
        if (SWCStringUtils.isNotEmpty(sourceName)) {
            return true;
        }
        String dataSource = entry.getString("datasource");
        if ("1".equals(dataSource) && entry.getDynamicObject("formula") == null) {
            addErrorMessage(dataEntity,
                    MessageFormat.format(
                            ResManager.loadKDString("第{0}行分录，数据来源为计算公式时，来源公式/项目不能为空。", "CalRuleSaveValidator_32",
                                    "swc-hsas-opplugin", new Object[] {}),
                            rowIndex));
            return false;
        }
        if ("9".equals(dataSource)
            && entry.getDynamicObject("standarditem") == null) {
            addErrorMessage(dataEntity,
                MessageFormat.format(
                    ResManager.loadKDString("第{0}行分录，数据来源为定调薪项目时，来源公式/项目不能为空。", "CalRuleSaveValidator_40",
                        "swc-hsas-opplugin", new Object[] {}),
                    rowIndex));
            return false;
        }
        if ("10".equals(dataSource)
                && entry.getDynamicObject("bizitem") == null) {
            addErrorMessage(dataEntity,
                    MessageFormat.format(
                            ResManager.loadKDString("第{0}行分录，数据来源为业务项目时，来源公式/项目不能为空。", "CalRuleSaveValidator_36",
                                    "swc-hsas-opplugin", new Object[] {}),
                            rowIndex));
            return false;
        }
        return true;
    }

    /**
     * 分段折算规则数据校验
     */
    private boolean checkProrationRuleData(DynamicObject entry, ExtendedDataEntity dataEntity, DynamicObject calRuleObj,
                                           int index) {
        // An isconvert of 2 turns proration on. It requires source 1, 9 or 10, an amount data
        // type, a chosen rule, and that rule's first effective date not falling after the
        // calculation rule's date. For example, source 10 with an amount type and isconvert 2
        // passes the first test and then needs a non-zero customprorationrule.id.
        String isCovert = entry.getString("isconvert");
        long dataTypeId = entry.getLong("salaryitem.datatype.id");
        String dataSource = entry.getString("datasource");
        // With isconvert 2, either a source outside 1, 9 and 10 or a non-amount data type is
        // enough to fail.
        if ((("1".equals(dataSource) == false && !"9".equals(dataSource) && !"10".equals(dataSource))
                || dataTypeId != DataTypeEnum.AMOUNT.getDbId()) && "2".equals(isCovert)) {
            String errorMsg = ResManager.loadKDString(
                    "第{0}行分录，数据来源为计算公式、业务项目或定调薪项目时，且薪酬项目数据类型为金额时，才可启用分段折算规则。",
                    "CalRuleSaveValidator_18", "swc-hsas-opplugin", new Object[] {index});
            addErrorMessage(dataEntity, errorMsg);
            return false;
        }
        if (SWCStringUtils.equals(isCovert, "2")
                && entry.getLong("customprorationrule.id") == 0L) {
            String errorMsg = ResManager.loadKDString("第{0}行分录，分段折算策略设置为启用折算规则，分段折算规则不能为空。",
                    "CalRuleSaveValidator_5", "swc-hsas-opplugin", new Object[] {index});
            addErrorMessage(dataEntity, errorMsg);
            return false;
        }
        // With proration off, the rule reference on the entry is cleared, so no rule stays
        // attached to a row that does not prorate.
        if (SWCStringUtils.equals(isCovert, "1")) {
            entry.set("customprorationrule", null);
            return true;
        }

        DynamicObject prorationRule = entry.getDynamicObject("customprorationrule");
        // Compares the proration rule's first effective date with the calculation rule's bsed; a
        // proration rule with no first date skips this test.
        if(prorationRule.getDate("firstbsed") != null && SWCDateTimeUtils.dayAfter(prorationRule.getDate("firstbsed"),calRuleObj.getDate("bsed"))){
            String errorMsg = ResManager.loadKDString("第{0}行分录，分段折算规则的最早生效日期必须早于或等于计算规则当前的生效日期。",
                    "CalRuleSaveValidator_4", "swc-hsas-opplugin", new Object[] {index});
            addErrorMessage(dataEntity, errorMsg);
            return false;
        }

        // The proration rule must fit the rule's area and country, with the same %s filling as the
        // salary item check.
        String errorMsg = ResManager.loadKDString("第%s行分录，请填写符合国家/地区的分段折算规则。", "CalRuleSaveValidator_3",
                "swc-hsas-opplugin", new Object[] {});
        checkSalaryItemArea(dataEntity, prorationRule, calRuleObj, index, errorMsg);
        return true;

    }

    /**
     * 校验国家/地区和国家是否一致
     *
     * @param dataEntity 计算规则或初始化模板数据实体
     */
    private void checkAreaTypeAndCountry(ExtendedDataEntity dataEntity) {
        // Area type 1 must have no country and 2 must have one. Any other non-empty value passes.
        DynamicObject obj = dataEntity.getDataEntity();
        String areatype = obj.getString("areatype");
        long countryId = obj.getLong("country.id");
        // 此处的check条件为错误情景
        // 国家/地区为空 或 国家/地区为指定时无国家 或 国家/地区为通用时有国家
        boolean check = SWCStringUtils.isEmpty(areatype) || (SWCStringUtils.equals(FIELD_AREATYPE_ASSIGN, areatype) && 0L == countryId)
                || (SWCStringUtils.equals(FIELD_AREATYPE_GENERAL, areatype) && 0L != countryId);
        if (check) {
            String errorMsg = ResManager.loadKDString("请正确填写国家/地区内容。", "CalRuleSaveValidator_6",
                    "swc-hsas-opplugin", new Object[] {});
            addErrorMessage(dataEntity, String.format(Locale.ROOT, errorMsg, obj.getString("name")));
            return;
        }
    }

    /**
     * 校验能否进行提交
     *
     * @param extendedDataEntity 数据实体
     * @param isDetail 当前页面是否是详情页
     * @return result
     */
    private boolean checkIsDraft(ExtendedDataEntity extendedDataEntity, boolean isDetail) {

        // Returning true tells validate to stop checking this entity. On the detail page, drafts
        // may be submitted.
        if (!isDetail && extendedDataEntity.getDataEntity().getBoolean("isdraft")) {
            String errorMsg = ResManager.loadKDString("计算规则“{0}”的状态为草稿，不允许提交。", "CalRuleSaveValidator_17",
                    "swc-hsas-opplugin", new Object[] {});
            // MessageFormat fills {0} with the rule name.
            addErrorMessage(extendedDataEntity,
                    MessageFormat.format(errorMsg, extendedDataEntity.getDataEntity().getString("name")));
            return true;
        }
        return false;
    }

    /**
     * 校验薪酬项目地区和国家信息是否与计算规则中维护的地区国家一致
     *
     * @param dataEntity 计算规则或初始化模板数据实体
     * @param entry 薪酬项目
     * @param calRuleObj 计算规则对象
     * @param index 行序
     * @param errMsg 错误信息
     */
    private void checkSalaryItemArea(ExtendedDataEntity dataEntity, DynamicObject entry, DynamicObject calRuleObj,
                                     int index,String errMsg) {
        // Skips everything when the rule's own area and country are invalid, leaving that to
        // checkAreaTypeAndCountry. Each failing condition adds its own message, so one row can get
        // the same message several times. For example, a general rule with an assigned item that
        // has a country fails both tests in the general branch and gets two messages.
        String areatype = calRuleObj.getString("areatype");
        long calRuleCountryId = calRuleObj.getLong("country.id");
        // 未选择地区、选择地区为指定但未选中国家、或选择通用但有国家时不校验
        if (SWCStringUtils.isEmpty(areatype) || (SWCStringUtils.equals(FIELD_AREATYPE_ASSIGN, areatype)
                && 0L == calRuleCountryId)
                || (SWCStringUtils.equals(FIELD_AREATYPE_GENERAL, areatype) && 0L != calRuleCountryId)) {
            return;
        }
        // 要求薪酬项目的地区国家与计算规则一致
        String itemAreatype = entry.getString("areatype");
        long itemCountryId = entry.getLong("country.id");
        // An empty item area adds a message, and the comparisons below still run for the same
        // item.
        if (SWCStringUtils.isEmpty(itemAreatype)) {
            addErrorMessage(dataEntity, String.format(Locale.ROOT,
                    errMsg,
                    index));
        }

        // A general rule accepts only general items without a country.
        if (SWCStringUtils.equals(FIELD_AREATYPE_GENERAL, areatype)) {
            if (!SWCStringUtils.equals(FIELD_AREATYPE_GENERAL, itemAreatype)) {
                addErrorMessage(dataEntity, String.format(Locale.ROOT,
                        errMsg,
                        index));
            }
            if (0L != itemCountryId) {
                addErrorMessage(dataEntity, String.format(Locale.ROOT,
                        errMsg,
                        index));
            }
        } else if (SWCStringUtils.equals(FIELD_AREATYPE_ASSIGN, areatype)) {
            // 指定地区须有国家，国家存在时须与规则一致，通用地区不能有国家
            if (SWCStringUtils.equals(FIELD_AREATYPE_ASSIGN, itemAreatype) && itemCountryId == 0L) {
                addErrorMessage(dataEntity, String.format(Locale.ROOT,
                        errMsg,
                        index));
            }
            // For an assigned rule, a general item without a country is accepted, and any item
            // with a country must carry the rule's country. For example, a rule assigned to
            // country 5 with an item assigned to 7 is reported.
            if (0L != itemCountryId && itemCountryId != calRuleCountryId) {
                addErrorMessage(dataEntity, String.format(Locale.ROOT,
                        errMsg,
                        index));
            }
            if (SWCStringUtils.equals(FIELD_AREATYPE_GENERAL, itemAreatype) && itemCountryId != 0L) {
                addErrorMessage(dataEntity, String.format(Locale.ROOT,
                        errMsg,
                        index));
            }
        }

    }

    /**
     * 导入时按创建组织批量填充来源公式/项目，只返回填充通过的数据；非导入时返回全部数据
     */
    private ExtendedDataEntity[] batchFillFormulaOrItem() {
        // Without importtype, every entity is returned unchanged. Otherwise entities are grouped
        // by createorg.id, because which data may be referenced depends on the creating org. Each
        // group is filled separately, and only entities whose rows all resolved are kept, in the
        // order of the grouping map rather than the original array.
        if (!getOption().containsVariable("importtype")) {
            return getDataEntities();
        }
        ExtendedDataEntity[] dataEntities = getDataEntities();
        List<ExtendedDataEntity> passDataEntityList = new ArrayList<ExtendedDataEntity>(dataEntities.length);
        // 按组织分组
        Map<Long, List<ExtendedDataEntity>> dataEntityMap =
            Arrays.stream(dataEntities).collect(Collectors.groupingBy(dataEntity -> dataEntity.getDataEntity().getLong("createorg.id")));
        for (Map.Entry<Long, List<ExtendedDataEntity>> entry : dataEntityMap.entrySet()) {
            // A group with no passing entity adds nothing.
            List<ExtendedDataEntity> partPassDataEntityList = fillFormulaOrItemGroupByOrg(entry.getKey(), entry.getValue());
            if (CollectionUtils.isNotEmpty(partPassDataEntityList)) {
                passDataEntityList.addAll(partPassDataEntityList);
            }
        }
        // 只返回通过的数据
        return passDataEntityList.toArray(new ExtendedDataEntity[0]);
    }

    /**
     * 按导入时选择的组织信息分组填充数据
     * @param createOrgId 导入时所用的维护组织id
     * @param dataEntityList 导入的数据
     * @return List 通过填充的数据
     */
    private List<ExtendedDataEntity> fillFormulaOrItemGroupByOrg(Long createOrgId, List<ExtendedDataEntity> dataEntityList){
        // Formulas and business items are queried twice: once with the org filter, to learn which
        // names the org may use, and once without it, to tell missing data apart from data the org
        // may not use. Standard items are queried once, with no org filter.
        List<ExtendedDataEntity> passDataEntityList = new ArrayList<ExtendedDataEntity>(dataEntityList.size());
        // 收集所有公式
        Set<String> formulaNameSet = new HashSet<String>(dataEntities.length);
        // 收集所有业务项目
        Set<String> bizItemNameSet = new HashSet<String>(dataEntities.length);
        Set<String> standardItemNameSet = new HashSet<String>(dataEntities.length);
        // Names are gathered from every entity in the dataEntities field, and the resulting
        // lookups then serve all rows of this group.
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject data = dataEntity.getDataEntity();
            DynamicObjectCollection entry = data.getDynamicObjectCollection("calruleitementry");
            for (DynamicObject row : entry) {
                String dataSource = row.getString("datasource");
                String sourceName = row.getString("sourcename");
                // Rows lacking a source or a name add nothing; fillFormulaOrItem reports the empty
                // name later.
                if (SWCStringUtils.isEmpty(dataSource) || SWCStringUtils.isEmpty(sourceName)) {
                    continue;
                }
                if (SWCStringUtils.equals(dataSource, "1")) {
                    formulaNameSet.add(sourceName);
                } else if (SWCStringUtils.equals(dataSource, "10")) {
                    bizItemNameSet.add(sourceName);
                }else if (SWCStringUtils.equals(dataSource, "9")) {
                    standardItemNameSet.add(sourceName);
                }
            }
        }
        // Org-scoped base data filters from the permission helper narrow the first query of each
        // kind.
        QFilter orgFilterForFormula = SWCPermissionServiceHelper
            .getBaseDataFilter("hsas_formula", createOrgId);
        QFilter orgFilterForBizItem = SWCPermissionServiceHelper
                .getBaseDataFilter("hsbs_bizitem", createOrgId);
        // 该组织可引用的公式
        Map<String, DynamicObject> usableFormulaMap = queryFormulaMap(formulaNameSet, orgFilterForFormula);
        // 不区分组织的所有公式
        Map<String, DynamicObject> allFormulaMap = queryFormulaMap(formulaNameSet, null);
        // 可导入计算规则的公式集合
        Set<String> usableFormulaNameSet = usableFormulaMap.keySet();
        // 该组织可引用的业务项目
        Map<String, DynamicObject> usableBizItemMap = queryBizItemMap(bizItemNameSet, orgFilterForBizItem);
        // 不区分组织的所有业务项目
        Map<String, DynamicObject> allBizItemMap = queryBizItemMap(bizItemNameSet, null);
        // 可导入计算规则的业务项目集合
        Set<String> usableBizItemNameSet = usableBizItemMap.keySet();

        // 查询定调薪项目
        Map<String, DynamicObject> standardItemMap = queryStandardItemMap(standardItemNameSet);

        // Each entity is filled on its own, so one failing entity does not stop the others.
        for(ExtendedDataEntity dataEntity : dataEntityList){
            boolean result = fillFormulaOrItem(dataEntity, allFormulaMap, allBizItemMap, standardItemMap, usableFormulaNameSet,
                    usableBizItemNameSet);
            if (result) {
                passDataEntityList.add(dataEntity);
            }
        }
        return passDataEntityList;
    }

    /**
     * 对公式数据进行填充，有任一行校验不通过时返回false
     * 注意：不可导入的公式、业务项目不填充，进行校验
     * 
     * @param dataEntity 导入数据
     * @param formulaMap 所有公式
     * @param bizItemMap 所有业务项目
     * @param standardItemMap 定调薪项目
     * @param usableFormulaNameSet 导入组织下公式
     * @param usableBizItemNameSet 导入组织下业务项目
     * @return boolean 数据格式是否正常
     */
    private boolean fillFormulaOrItem(ExtendedDataEntity dataEntity, Map<String, DynamicObject> formulaMap, Map<String, DynamicObject> bizItemMap,
        Map<String, DynamicObject> standardItemMap, Set<String> usableFormulaNameSet, Set<String> usableBizItemNameSet) {
        // Checks every row without stopping at the first failure, so each bad row gets a message
        // while result stays false. Rows with other data sources are left untouched. Messages use
        // rowIndex + 1 to match the 1-based row numbers of checkEntryData.
        DynamicObject data = dataEntity.getDataEntity();
        DynamicObjectCollection entry = data.getDynamicObjectCollection("calruleitementry");
        if (CollectionUtils.isEmpty(entry)) {
            return true;
        }
        // The rule's country is what checkAreaAndCountry compares each referenced record against.
        long countryId = data.getLong("country.id");
        boolean result = true;
        for (int rowIndex = 0; rowIndex < entry.size(); rowIndex++) {
            DynamicObject row = entry.get(rowIndex);
            String dataSource = row.getString("datasource");
            String sourceName = row.getString("sourcename");
            long salaryItemDataTypeId = row.getLong("salaryitem.datatype.id");
            if (SWCStringUtils.equals(dataSource, "1")) {
                // 填充公式
                if (SWCStringUtils.isEmpty(sourceName)) {
                    addErrorMessage(dataEntity,
                        MessageFormat.format(
                            ResManager.loadKDString("第{0}行分录，数据来源为计算公式时，来源公式/项目不能为空。", "CalRuleSaveValidator_32",
                                "swc-hsas-opplugin", new Object[] {}),
                            rowIndex + 1));
                    result = false;
                } else {
                    // The order matters. Absence from the all-org map means the data does not
                    // exist; presence there but absence from the usable set means the org may not
                    // reference it. Only after both is the area tested, and the row is filled only
                    // when every test passes.
                    DynamicObject formula = formulaMap.get(sourceName);
                    if (formula == null) {
                        addErrorMessage(dataEntity,
                            MessageFormat.format(
                                ResManager.loadKDString("第{0}行分录，来源公式/项目维护的数据不存在，请调整后重试。", "CalRuleSaveValidator_33",
                                    "swc-hsas-opplugin", new Object[] {}),
                                rowIndex + 1));
                        result = false;
                    } else {
                        if (!usableFormulaNameSet.contains(sourceName)) {
                            addErrorMessage(dataEntity,
                                MessageFormat.format(ResManager.loadKDString("第{0}行分录，来源公式/项目维护的数据不满足引用条件，请调整计算公式的控制策略或联系管理员。",
                                    "CalRuleSaveValidator_34", "swc-hsas-opplugin", new Object[] {}), rowIndex + 1));
                            result = false;
                        } else if (!checkAreaAndCountry(formula, countryId)) {
                            addErrorMessage(dataEntity, MessageFormat.format(
                                ResManager.loadKDString("第{0}行分录，请填写符合国家/地区的计算公式。", "CalRuleSaveValidator_35", "swc-hsas-opplugin", new Object[] {}),
                                rowIndex + 1));
                            result = false;
                        } else {
                            // Both the object and its id field are set, so the row carries the
                            // resolved formula.
                            row.set("formula", formula);
                            row.set("formula_id", formula.getLong("id"));
                        }
                    }
                }
            } else if (SWCStringUtils.equals(dataSource, "10")) {
                // 填充业务项目
                if (SWCStringUtils.isEmpty(sourceName)) {
                    addErrorMessage(dataEntity, MessageFormat.format(
                        ResManager.loadKDString("第{0}行分录，数据来源为业务项目时，来源公式/项目不能为空。", "CalRuleSaveValidator_36", "swc-hsas-opplugin", new Object[] {}),
                        rowIndex + 1));
                    result = false;
                } else {
                    DynamicObject bizItem = bizItemMap.get(sourceName);
                    if (bizItem == null) {
                        addErrorMessage(dataEntity,
                            MessageFormat.format(
                                ResManager.loadKDString("第{0}行分录，来源公式/项目维护的数据不存在，请调整后重试。", "CalRuleSaveValidator_33",
                                    "swc-hsas-opplugin", new Object[] {}),
                                rowIndex + 1));
                        result = false;
                    } else {
                        if (!usableBizItemNameSet.contains(sourceName)) {
                            addErrorMessage(dataEntity,
                                MessageFormat.format(ResManager.loadKDString(
                                    "第{0}行分录，来源公式/项目维护的数据不满足引用条件，请调整业务项目的控制策略或联系管理员。", "CalRuleSaveValidator_37", "swc-hsas-opplugin", new Object[] {}),
                                    rowIndex + 1));
                            result = false;
                        } else if (!checkAreaAndCountry(bizItem, countryId)) {
                            addErrorMessage(dataEntity,
                                MessageFormat.format(
                                    ResManager.loadKDString("第{0}行分录，请填写符合国家/地区的业务项目。", "CalRuleSaveValidator_38", "swc-hsas-opplugin", new Object[] {}),
                                    rowIndex + 1));
                            result = false;
                        } else if (salaryItemDataTypeId != bizItem.getLong("datatype.id")) {
                            addErrorMessage(dataEntity,
                                MessageFormat.format(
                                    ResManager.loadKDString("第{0}行分录，填写的业务项目与薪酬项目的数据类型不一致。", "CalRuleSaveValidator_39", "swc-hsas-opplugin", new Object[] {}),
                                    rowIndex + 1));
                            result = false;
                        } else {
                            row.set("bizitem", bizItem);
                            row.set("bizitem_id", bizItem.getLong("id"));
                        }
                    }

                }
            } else if (SWCStringUtils.equals(dataSource, "9")) {
              // 填充定调薪项目
              if (SWCStringUtils.isEmpty(sourceName)) {
                addErrorMessage(dataEntity,
                  MessageFormat.format(
                    ResManager.loadKDString("第{0}行分录，数据来源为定调薪项目时，来源公式/项目不能为空。", "CalRuleSaveValidator_40",
                      "swc-hsas-opplugin", new Object[] {}),
                    rowIndex + 1));
                result = false;
              } else {
                DynamicObject standardItem = standardItemMap.get(sourceName);

                // The amount check comes before the existence check, so a non-amount row gets the
                // data type message even when its name is not found.
                if(DataTypeEnum.AMOUNT.getDbId() != row.getLong("salaryitem.datatype.id")){
                  addErrorMessage(dataEntity,
                    MessageFormat.format(
                      ResManager.loadKDString("第{0}行分录，仅当薪酬项目数据类型为“金额”时，数据来源可设置为定调薪项目。",
                        "CalRuleSaveValidator_41", "swc-hsas-opplugin", new Object[] {}),
                      rowIndex + 1));
                  result = false;
                }else if (standardItem == null) {
                  addErrorMessage(dataEntity,
                    MessageFormat.format(
                      ResManager.loadKDString("第{0}行分录，来源公式/项目维护的数据不存在，请调整后重试。", "CalRuleSaveValidator_33",
                        "swc-hsas-opplugin", new Object[] {}),
                      rowIndex + 1));
                  result = false;
                } else{

                  // Resolved standard items still have to fit the rule's country before they are
                  // written to the row.
                  if (!checkAreaAndCountry(standardItem, countryId)) {
                    addErrorMessage(dataEntity, MessageFormat.format(
                      ResManager.loadKDString("第{0}行分录，请填写符合国家/地区的定调薪项目。", "CalRuleSaveValidator_42", "swc-hsas-opplugin", new Object[] {}),
                      rowIndex + 1));
                    result = false;
                  } else {
                    row.set("standarditem", standardItem);
                    row.set("standarditem_id",standardItem.getLong("id"));
                  }

                }

              }
            }
        }
        return result;
    }

    /**
     * 校验被引用数据的国家/地区是否适用于当前计算规则
     * 
     * @param checkedData 可被引用的数据
     * @param countryId 当前计算规则国家地区
     * @return boolean
     */
    private boolean checkAreaAndCountry(DynamicObject checkedData, long countryId) {
        // Accepts general data for any rule, or data whose country id equals the rule's. For
        // example, with rule country 5, data assigned to 5 passes and data assigned to 7 fails.
        String checkedAreaType = checkedData.getString("areatype");
        // 国家地区为通用
        if (FIELD_AREATYPE_GENERAL.equals(checkedAreaType)) {
            return true;
        }
        // 国家与当前国家一致
        if (checkedData.getLong("country.id") == countryId) {
            return true;
        }
        return false;
    }

    // 按名称查询已审核且启用的业务项目
    private Map<String, DynamicObject> queryBizItemMap(Set<String> bizItemNameSet, QFilter extFilter) {
        // Audited (status C), enabled business items whose name is in the set, optionally narrowed
        // by extFilter. putIfAbsent keeps the first row read for a duplicate name, so the winner
        // follows the query's row order.
        Map<String, DynamicObject> bizItemMap = new HashMap<String, DynamicObject>(bizItemNameSet.size());
        SWCDataServiceHelper bizItemHelper = new SWCDataServiceHelper("hsbs_bizitem");
        QFilter filter = new QFilter("status", "=", "C");
        filter.and(new QFilter("enable", "=", "1"));
        filter.and(new QFilter("name", "in", bizItemNameSet));
        if (extFilter != null) {
            filter.and(extFilter);
        }
        DynamicObjectCollection bizItems =
            bizItemHelper.queryOriginalCollection("id,name,areatype,country.id,status,enable,datatype.id", filter.toArray());
        for (DynamicObject bizItem : bizItems) {
            bizItemMap.putIfAbsent(bizItem.getString("name"), bizItem);
        }
        return bizItemMap;
    }

    /**
     * 按名称查询已审核且启用的定调薪项目
     * @param standardItemNameSet 需要查询的定调薪项目名称
     * @return 定调薪项目名称与数据的map
     */
    private Map<String, DynamicObject> queryStandardItemMap(Set<String> standardItemNameSet) {
      // Same pattern as the business item lookup, limited to type STANDARD and with no extra
      // filter; a duplicate name keeps the first row read.
      Map<String, DynamicObject> standardItemMap = new HashMap<>(standardItemNameSet.size());
      SWCDataServiceHelper standardItemHelper = new SWCDataServiceHelper("hsbs_standarditem");

      QFilter filter = new QFilter("status", "=", "C");
      filter.and(new QFilter("enable", "=", "1"));
      filter.and(new QFilter("type", "=", "STANDARD"));
      filter.and(new QFilter("name", "in", standardItemNameSet));

      DynamicObjectCollection standardItems = standardItemHelper.queryOriginalCollection(
        "id,name,areatype,country.id,status,enable,type", filter.toArray());
      for (DynamicObject standardItem : standardItems) {
        standardItemMap.putIfAbsent(standardItem.getString("name"), standardItem);
      }
      return standardItemMap;
    }

    /**
     * 批量查询公式
     * @param formulaNameSet 公式名称
     * @param extFilter 附加过滤条件，可为空
     * @return 公式名称与数据的map
     */
    private Map<String, DynamicObject> queryFormulaMap(Set<String> formulaNameSet,QFilter extFilter) {
        // Formulas must also have usetype 0 and be the current version. firstbsed is selected for
        // the later effective-date comparison, and duplicate names keep the first row read.
        Map<String, DynamicObject> formulaMap = new HashMap<String, DynamicObject>(formulaNameSet.size());
        SWCDataServiceHelper formulaHelper = new SWCDataServiceHelper("hsas_formula");
        List<QFilter> qFilters = new ArrayList<>();
        qFilters.add(new QFilter("name", "in", formulaNameSet));
        qFilters.add(new QFilter("enable", "=", "1"));
        qFilters.add(new QFilter("status", "=", "C"));
        qFilters.add(new QFilter("usetype", "=", "0"));
        qFilters.add(new QFilter("iscurrentversion", "=", "1"));
        if (extFilter != null) {
            qFilters.add(extFilter);
        }
        DynamicObjectCollection formulas =
            formulaHelper.queryOriginalCollection("id,name,areatype,country.id,status,enable,usetype,salaryitem.id,firstbsed",
                qFilters.toArray(new QFilter[0]));
        for (DynamicObject formula : formulas) {
            formulaMap.putIfAbsent(formula.getString("name"), formula);
        }
        return formulaMap;
    }

}
