/*
 * Requires recurring business data whose date range overlaps another stored record of the same
 * assignment and business item to use the same payroll group. preparePropertys lists the fields
 * the entities must carry. validate gathers the assignment and item ids of the whole batch and
 * fetches the stored timeline records in one call, keyed by both ids. Each entity is then compared
 * with its own list. checkAddData decides whether two ranges count as separate, treating a null
 * end date as open-ended; only ranges it does not separate have their payroll groups compared.
 */
package kd.swc.hsas.opplugin.validator.bizdata.recurbizdata;

import com.google.common.collect.Table;

import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.hr.hbp.business.bizrule.validate.validator.AbstractHRBizRuleBaseValidator;
import kd.swc.hsas.business.bizdata.BizDataHelper;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * 循环项业务数据-薪资核算组与组织分配号的业务数据分配到同一个薪资核算组，且生效失效日期不重叠
 */
public class RecurBizDataPayRollGrpValidator extends AbstractHRBizRuleBaseValidator {

    @Override
    public Set<String> preparePropertys() {
        // Adds to the parent's set, so these properties are loaded on the entities before validate
        // runs.
        Set<String> fieldKeys = super.preparePropertys();
        fieldKeys.add("bizitem");
        fieldKeys.add("bizitem.isminvalnull");
        fieldKeys.add("bizitem.ismaxvalnull");
        fieldKeys.add("bizitem.ctrlstrategy");
        fieldKeys.add("bizitem.isextprop");
        fieldKeys.add("bizitem.bizitempropentry.bizitemprop");
        fieldKeys.add("employee");
        fieldKeys.add("employee.id");
        fieldKeys.add("org.id");
        // 校验区间
        fieldKeys.add("calperiodtype");
        fieldKeys.add("calperiod");
        fieldKeys.add("startdate");
        fieldKeys.add("enddate");
        // 数据/参数数据源
        fieldKeys.add("datavalue");
        fieldKeys.add("datasources");
        // 小数值
        fieldKeys.add("decimalvalue");
        // 日期值
        fieldKeys.add("datevalue");
        fieldKeys.add("currency");
        fieldKeys.add("currency.amtprecision");
        fieldKeys.add("billstatus");
        fieldKeys.add("identifynumber");
        fieldKeys.add("recurbizpropentry.bizitemprop");
        fieldKeys.add("recurbizpropentry.bizitemprop.datatype");
        fieldKeys.add("recurbizpropentry.bizitemprop.datalength");
        fieldKeys.add("recurbizpropentry.bizitemprop.scalelimit");
        fieldKeys.add("recurbizpropentry.bizitemprop.isminvalnull");
        fieldKeys.add("recurbizpropentry.bizitemprop.minvalue");
        fieldKeys.add("recurbizpropentry.bizitemprop.ismaxvalnull");
        fieldKeys.add("recurbizpropentry.bizitemprop.maxvalue");
        fieldKeys.add("recurbizpropentry.bizitemprop.earliestdate");
        fieldKeys.add("recurbizpropentry.bizitemprop.lastdate");
        fieldKeys.add("recurbizpropentry.bizitemprop.name");
        fieldKeys.add("recurbizpropentry.propdatavalue");
        fieldKeys.add("propval");
        fieldKeys.add("assignment");
        fieldKeys.add("assignment.number");
        fieldKeys.add("payrollgroup");
        fieldKeys.add("empposorgrel.adminorg.id");

        fieldKeys.add("isdeleted");
        fieldKeys.add("iscurrentdata");
        fieldKeys.add("modifytime");
        fieldKeys.add("id");

        fieldKeys.add("usagecount");
        fieldKeys.add("status");
        fieldKeys.add("description");
        fieldKeys.add("assignment.id");
        fieldKeys.add("empposorgrel.adminorg.id");
        return fieldKeys;
    }

    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = getDataEntities();
        payRollGrpCheck(dataEntities);
    }

    /**
     * 薪资核算组与组织分配号的业务数据分配到同一个薪资核算组,且生效失效日期不重叠
     * @param dataEntities 业务数据数组
     */
    private void payRollGrpCheck(ExtendedDataEntity[] dataEntities) {
        // Collecting into sets removes repeated ids, so many records for one assignment or item
        // add only one key each to the query.
        Set<Long> assignmentIdSet = Arrays.stream(dataEntities)
                .map(dataEntity -> dataEntity.getDataEntity().getLong("assignment.id"))
                .collect(HashSet::new, HashSet::add, HashSet::addAll);
        Set<Long> bizItemIdSet = Arrays.stream(dataEntities)
                .map(dataEntity -> dataEntity.getDataEntity().getLong("bizitem.id"))
                .collect(HashSet::new, HashSet::add, HashSet::addAll);
        // Row key is the assignment id and column key the bizitem id. Each cell holds the stored
        // records, ordered by assignment.number ascending as the sort string asks.
        Table<Long, Long, List<DynamicObject>> recurBizData = BizDataHelper.getTimeLineRecurBizDataAndOrderBy(
                assignmentIdSet, bizItemIdSet, "assignment.number asc");
        // With no stored data for any key nothing can conflict, so every entity passes.
        if (null == recurBizData || recurBizData.size() == 0) {
            return;
        }
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject data = dataEntity.getDataEntity();
            checkPayRollGrp(dataEntity, data, recurBizData);
        }
    }

    /**
     * 校验薪资核算组与组织分配号的业务数据分配到同一个薪资核算组,且生效失效日期不重叠
     * 当前循环项业务数据失效日期与该组织分配号已有数据重叠且薪资核算组不一致，校验不通过，报错
     * 当前循环项业务数据生效日期与该组织分配号已有数据重叠且薪资核算组不一致，校验不通过，报错
     * @param dataEntity 业务数据
     * @param data
     * @param recurBizData 业务数据存正式表数据
     */
    private void checkPayRollGrp(ExtendedDataEntity dataEntity, DynamicObject data,
                                 Table<Long, Long, List<DynamicObject>> recurBizData) {
        String identifyNumber = data.getString("identifynumber");
        Long assignmentId = data.getLong("assignment.id");
        Long bizItemId = data.getLong("bizitem.id");
        Date newStartDate = data.getDate("startdate");
        Date newEndDate = data.getDate("enddate");
        // Only stored records with both the same assignment and the same item are compared.
        List<DynamicObject> dynamicObjects = recurBizData.get(assignmentId, bizItemId);
        String errorMsg = null;
        if (null == dynamicObjects || dynamicObjects.size() == 0) {
            return;
        }
        for (DynamicObject dynamicObject : dynamicObjects) {
            String oldIdentifyNumber = dynamicObject.getString("identifynumber");
            // A stored record with the same identifynumber is treated as this same record and is
            // never compared with it.
            if (SWCStringUtils.equals(oldIdentifyNumber, identifyNumber)) {
                continue;
            }
            Date startDate = dynamicObject.getDate("startdate");
            Date endDate = dynamicObject.getDate("enddate");
            // A true result means the ranges count as separate, so the payroll groups are not
            // compared.
            if (checkAddData(newStartDate, newEndDate, startDate, endDate)) {
                continue;
            }
            long newPayRollGrpId = data.getLong("payrollgroup.id");
            long oldPayRollGrpId = dynamicObject.getLong("payrollgroup.id");
            // One error is added per conflicting stored record, so an entity that conflicts with
            // two stored records gets two messages.
            if (newPayRollGrpId != oldPayRollGrpId) {
                errorMsg = ResManager.loadKDString("当前循环项业务数据生失效日期与该组织分配号已有数据{0}重叠且薪资核算组不一致，请检查。",
                        "RecurBizDataPayRollGrpValidator_0", "swc-hsas-opplugin");
                errorMsg = MessageFormat.format(errorMsg, oldIdentifyNumber);
                addErrorMessage(dataEntity, errorMsg);
            }
        }
    }

    /**
     * 校验日期范围是否重叠
     *
     * @param bsed    新的生效日期
     * @param bsled   新的失效日期
     * @param oldBsed 已有数据的生效日期
     * @param oldBsled 已有数据的失效日期
     */
    private boolean checkAddData(Date bsed, Date bsled, Date oldBsed, Date oldBsled) {
        // Returns true for "separate" and false for "overlapping". The start dates must be
        // non-null whenever their branch compares them.
        boolean flag = false;
        // Stored range is open-ended. An open new range counts as separate only if it starts
        // strictly later, for example new start day 5 against old start day 1. A bounded new range
        // counts as separate only if it ends before the old start.
        if (null == oldBsled) {
            if (null == bsled) {
                if (bsed.compareTo(oldBsed) > 0) {
                    flag = true;
                }
            } else {
                if (bsled.compareTo(oldBsed) < 0) {
                    flag = true;
                }
            }
        } else {
            // Stored range is bounded and the new range is open-ended. They count as separate only
            // when the new start is strictly after the old start.
            if (null == bsled) {
                if (bsed.compareTo(oldBsed) > 0) {
                    flag = true;
                }
            } else {
                if (bsled.compareTo(oldBsed) < 0) {
                    flag = true;
                } else {
                    // Example with old days 1–10: new 5–20 gives true, because the start is after
                    // 1 and the end is at or after 10. New 5–8 gives false (end 8 < 10). New 0–5
                    // gives false (start not after 1), so the payroll groups are compared.
                    if (bsed.compareTo(oldBsed) > 0 && bsled.compareTo(oldBsled) >= 0) {
                        flag = true;
                    }
                }
            }
        }
        return flag;
    }
}
