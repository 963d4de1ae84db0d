/*
 * Checks the entry rows of a calculation rule during the save, submit, audit and confirmchange
 * operations. Problems are reported as error messages on the entity rather than thrown. validate
 * picks those operations and passes each entity that has entry rows to checkEntryData. That method
 * walks the rows in order, tracks which of four tax categories appear, and after the loop requires
 * all four when opentaxcal is "1" and areatype is "2". It also rewrites datasource and
 * allowresultcover on tax-result rows, so the entity being checked is changed.
 */
package kd.swc.hsas.opplugin.validator.basedata;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.opplugin.validator.SWCDataBaseValidator;

/**
 * 计算规则单据操作校验类
 *
 */
public class CalRuleAuditValidator extends SWCDataBaseValidator {

    public static final Log logger = LogFactory.getLog(CalRuleAuditValidator.class);
    private static final String TOTAL_SALARY = "totalsalary";
    private static final String NET_SALARY = "netsalary";
    /**
     * 计算规则单据分录属性名称
     */
    public static final String CAL_RULE_ITEM_ENTRY = "calruleitementry";

    public static final String HSAS_OPP_PLUGIN_MODULE = "swc-hsas-opplugin";

    @Override
    public void validate() {
        super.validate();
        if ("save".equals(getOperateKey()) || "submit".equals(getOperateKey())
                || "audit".equals(getOperateKey()) || "confirmchange".equals(getOperateKey())) {
            ExtendedDataEntity[] dataEntities = this.getDataEntities();
            for (ExtendedDataEntity dataEntity : dataEntities) {
                DynamicObject dynamicObject = dataEntity.getDataEntity();
                DynamicObjectCollection entryentityColl = (DynamicObjectCollection) dynamicObject.get(CAL_RULE_ITEM_ENTRY);
                // A null or empty entry collection skips the entity entirely, so the four-category
                // check after the row loop is never applied to it.
                if (CollectionUtils.isEmpty(entryentityColl)) {
                    continue;
                }
                //校验计算规则分录
                checkEntryData(dataEntity, entryentityColl, dynamicObject);
            }
        }
    }

    /**
     * 校验计算规则分录
     */
    private void checkEntryData(ExtendedDataEntity dataEntity, DynamicObjectCollection entryentityColl, DynamicObject calRuleObj) {
        // Incremented at the top of each row before any message uses it, so the first row is
        // reported as row 1.
        int index = 0;
        //包括非个税项目、个税结果项目、个税源项目
        boolean haveNoItemForPreTax = false;
        boolean haveNoItemForAfterTax = false;
        boolean havaSourceItem = false;
        boolean havaResultItem = false;
        String openTaxCal = calRuleObj.getString("opentaxcal");
        for (DynamicObject entry : entryentityColl) {
            index++;
            String datatypeNumber = entry.getString("salaryitem.datatype.number");
            boolean ispayoutitem = entry.getBoolean("ispayoutitem");
            String dataSource = entry.getString("datasource");
            // The three negations reduce to one. The message fires when isconvert is "2" and
            // datasource is none of "1", "10" or "9".
            if (!!!("1".equals(dataSource) || "10".equals(dataSource)
                    || "9".equals(dataSource))
                    && "2".equals(entry.getString("isconvert"))) {
                //第{0}行分录，只有数据来源为计算公式时，分段折算策略才能设置为启用折算规则。
                String errorMsg = ResManager.loadKDString("第{0}行分录，只有数据来源为计算公式时，分段折算策略才能设置为启用折算规则。", "CalRuleAuditValidator_2", HSAS_OPP_PLUGIN_MODULE, index);
                addErrorMessage(dataEntity, errorMsg);
            }
            // A customprorationrule id of 0 counts as no rule chosen.
            if (SWCStringUtils.equals(entry.getString("isconvert"), "2")
                    && entry.getLong("customprorationrule.id") == 0L) {
                //第{0}行分录，分段折算策略设置为启用折算规则，分段折算规则不能为空。
                String errorMsg = ResManager.loadKDString("第{0}行分录，分段折算策略设置为启用折算规则，分段折算规则不能为空。", "CalRuleSaveValidator_5", HSAS_OPP_PLUGIN_MODULE, index);
                addErrorMessage(dataEntity, errorMsg);
            }

            // Each row sets exactly one of the four flags, and taxtag takes priority over
            // calblock. For example, taxtag "0" with calblock "1" lands in the else branch and
            // sets the after-tax flag.
            if (SWCStringUtils.equals(entry.getString("salaryitem.taxtag"), "1")) {
                //个税源项目
                havaSourceItem = true;
            } else if (SWCStringUtils.equals(entry.getString("salaryitem.taxtag"), "2")) {
                //个税结果项目
                havaResultItem = true;
            } else if (SWCStringUtils.equals(entry.getString("salaryitem.calblock"), "0")) {
                //税前的非个税项目
                haveNoItemForPreTax = true;
            } else {
                haveNoItemForAfterTax = true;
            }

            // Only salary items whose datatype number is "1020_S" may be payout items.
            if (ispayoutitem && !"1020_S".equals(datatypeNumber)) {
                //第{0}行分录，只能将数据类型为金额的薪酬项目设置为实发项目。
                String errorMsg = ResManager.loadKDString("第{0}行分录，只能将数据类型为金额的薪酬项目设置为实发项目。", "CalRuleAuditValidator_5", HSAS_OPP_PLUGIN_MODULE, index);
                addErrorMessage(dataEntity, errorMsg);
                // Returning here ends the whole check for this entity. Later rows and the category
                // check after the loop are not evaluated.
                return;
            }

            Date bsed = dataEntity.getDataEntity().getDate("bsed");
            if (bsed == null) {
                // bsed is read from the header, so a null value ends the check at the first row
                // that gets this far. Later rows and the category check are skipped.
                return;
            }
            Date formulaBsed = entry.getDate("formula.firstbsed");
            // Flags the row when SWCDateTimeUtils.dayBefore reports the rule's bsed before the
            // formula's first effective date. A null formula date is not checked.
            if (formulaBsed != null && SWCDateTimeUtils.dayBefore(bsed, formulaBsed)) {
                //当前计算规则模板内存在尚未生效的计算公式，可能会导致计算错误，请重新选择公式或调整公式的最初生效日期:第{0}行分录，请填写正确的计算公式。
                String errorMsg = ResManager.loadKDString("当前计算规则模板内存在尚未生效的计算公式，可能会导致计算错误，请重新"
                        + "选择公式或调整公式的最初生效日期:第{0}行分录，请填写正确的计算公式。", "CalRuleSaveValidator_9", HSAS_OPP_PLUGIN_MODULE, index);
                addErrorMessage(dataEntity, errorMsg);
            }
            // With opentaxcal "0", datasource "6" is rejected. The continue then skips the
            // tax-service block below for this row.
            if (SWCStringUtils.equals(openTaxCal, "0")) {
                //不启用：数据来源不能为个税云服务
                if (SWCStringUtils.equals(dataSource, "6")) {
                    String salaryItemName = entry.getString("salaryitem.name");
                    //第{0}行{1}，当“中国个税服务”字段值为“不启用”时，薪酬项目“数据来源”字段值只能为“计算公式”、“业务项目”、“定调薪项目”及“结果覆盖”。
                    String errorMsg = ResManager.loadKDString("第{0}行{1}，当“中国个税服务”字段值为“不启用”时，薪酬项目“数据来源”字段值只"
                            + "能为“计算公式”、“业务项目”、“定调薪项目”及“结果覆盖”。", "CalRuleSaveValidator_14", HSAS_OPP_PLUGIN_MODULE, index, salaryItemName);
                    addErrorMessage(dataEntity, errorMsg);
                }
                continue;
            }
            if (SWCStringUtils.equals(openTaxCal, "1")) {
                String taxTag = entry.getString("salaryitem.taxtag");
                //如果个税项目为个税结果项目，维护数据来源为个税云服务
                if (SWCStringUtils.equals(taxTag, "2")) {
                    // This overwrites datasource regardless of its previous value. The checks
                    // above already used the value read before the overwrite.
                    entry.set("datasource", "6");
                    entry.set("allowresultcover", "0");
                } else if (SWCStringUtils.equals(taxTag, "0") || SWCStringUtils.equals(taxTag, "1")) {
                    if (SWCStringUtils.equals(dataSource, "6")) {
                        //当中国个税服务为“中国个税云计算服务”时，“个税标签”字段值等于“个税结果项目”的薪酬项目，“数据来源”字段的值才能维护为“个税云服务”。
                        String errorMsg = ResManager.loadKDString("当中国个税服务为“中国个税云计算服务”时，“个税标签”字段值等于“个税结果项目”的"
                                + "薪酬项目，“数据来源”字段的值才能维护为“个税云服务”。", "CalRuleSaveValidator_15", HSAS_OPP_PLUGIN_MODULE);
                        addErrorMessage(dataEntity, errorMsg);
                    }
                }
            }
        }
        // The flags cover every row only when the loop was not left early through a return.
        if (SWCStringUtils.equals(openTaxCal, "1")) {
            String areaType = calRuleObj.getString("areatype");
            if (SWCStringUtils.equals(areaType, "2")
                    && (!havaResultItem || !havaSourceItem || !haveNoItemForAfterTax || !haveNoItemForPreTax)) {

                //计算规则须包含税前非个税项目、个税源项目、个税结果项目及税后非个税项目
                String msg = ResManager.loadKDString("计算规则中，至少包含一个税前的非个税项目、税前的个税源项目、税后的个税结果项目、税后的非个税项目。",
                        "CalRuleSaveValidator_12", HSAS_OPP_PLUGIN_MODULE);
                addErrorMessage(dataEntity, msg);
            }
        }
    }
}
