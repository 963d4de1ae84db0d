/*
 * Checks accumulator records before they are saved. For each data entity the base checks run
 * first. Then the name is tested for forbidden bracket characters, and the accumulator member
 * entries are walked twice: once to compare start and end dates, and once to require an item
 * reference and a percentage value that fits the percent type. No check stops the loop, so one
 * record can collect several messages, up to one per failing entry for each check.
 */
package kd.swc.hsas.opplugin.validator.accumulator;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.swc.hsbp.common.util.SWCObjectUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.common.util.StringCheckUtils;
import kd.swc.hsbp.opplugin.validator.SWCDataBaseValidator;

public class AccumulatorSaveValidator extends SWCDataBaseValidator {
    @Override
    public void validate() {
        // The SWCDataBaseValidator checks run before the accumulator-specific ones, once for the
        // whole batch.
        super.validate();
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        for (ExtendedDataEntity extendedDataEntity : dataEntities) {
            DynamicObject data = extendedDataEntity.getDataEntity();
            String name = data.getString("name");
            // The checks run in a fixed order (name, dates, items), so messages for one entity
            // appear in that order.
            checkFieldaliasIllegal(extendedDataEntity, name);
            checkStartDateAndEndDate(extendedDataEntity, data);
            checkAccMemItem(extendedDataEntity, data);
        }
    }

    /**
     * 校验项目名称都不能为空
     */
    private void checkAccMemItem(ExtendedDataEntity extendedDataEntity, DynamicObject data) {
        // Each entry is checked on its own. An empty entry collection adds no message here,
        // because the save path has no minimum-count rule.
        DynamicObjectCollection accMemEntrys = data.getDynamicObjectCollection("accmemberentry");
        for (DynamicObject entry : accMemEntrys) {
            String memberType = entry.getString("membertype");
            // Member type "2" takes its item from bizitem. Every other member type value is
            // checked against salaryitem instead.
            if (SWCStringUtils.equals("2", memberType)) {
                DynamicObject bizItem = entry.getDynamicObject("bizitem");
                if (SWCObjectUtils.isEmpty(bizItem)) {
                    this.addFatalErrorMessage(extendedDataEntity, ResManager.loadKDString("累加成员项目名称不能为空。", "AccumulatorSaveValidator_2", "swc-hsas-opplugin", new Object[0]));
                }
            } else {
                DynamicObject salaryItem = entry.getDynamicObject("salaryitem");
                if (SWCObjectUtils.isEmpty(salaryItem)) {
                    this.addFatalErrorMessage(extendedDataEntity, ResManager.loadKDString("累加成员项目名称不能为空。", "AccumulatorSaveValidator_2", "swc-hsas-opplugin", new Object[0]));
                }
            }
            // The percentage check runs even when the item check above failed, so one entry can
            // add two messages.
            checkPercert(extendedDataEntity, entry);
        }
    }

    /**
     * 按累加百分比类型校验对应的百分比值不能为空
     */
    private void checkPercert(ExtendedDataEntity extendedDataEntity, DynamicObject entry) {
        // Percent type "1" needs a percentfixval number, "2" a formula reference and "3" a
        // non-empty fixparam string. Any other type, including none, is not checked.
        String accPercentType = entry.getString("accpercenttype");
        if ("2".equals(accPercentType)) {
            if (entry.getDynamicObject("formula") == null) {
                this.addFatalErrorMessage(extendedDataEntity, ResManager.loadKDString("累加百分比不能为空。", "AccumulatorSaveValidator_3", "swc-hsas-opplugin", new Object[0]));
            }
        } else if ("3".equals(accPercentType)) {
            if (SWCStringUtils.isEmpty(entry.getString("fixparam"))) {
                this.addFatalErrorMessage(extendedDataEntity, ResManager.loadKDString("累加百分比不能为空。", "AccumulatorSaveValidator_3", "swc-hsas-opplugin", new Object[0]));
            }
        } else if ("1".equals(accPercentType)) {
            if (entry.getBigDecimal("percentfixval") == null) {
                this.addFatalErrorMessage(extendedDataEntity, ResManager.loadKDString("累加百分比不能为空。", "AccumulatorSaveValidator_3", "swc-hsas-opplugin", new Object[0]));
            }
        }
    }

    /**
     * 开始日期不能大于结束日期
     */
    private void checkStartDateAndEndDate(ExtendedDataEntity dataEntity, DynamicObject data) {
        DynamicObjectCollection accMemberEntrys = data.getDynamicObjectCollection("accmemberentry");
        for (DynamicObject entry : accMemberEntrys) {
            Date startDate = entry.getDate("accmemstartdate");
            Date endDate = entry.getDate("accmemenddate");
            // A missing end date means the period is open-ended and always passes. Because after()
            // is strict, a start and end on the same day pass, while a start one day after the end
            // fails.
            if (endDate != null && startDate.after(endDate)) {
                this.addFatalErrorMessage(dataEntity, ResManager.loadKDString("开始日期需小于等于结束日期。", "AccumulatorSaveValidator_0"
                        , "swc-hsas-opplugin", new Object[0]));
            }
        }
    }

    /**
     * 校验名称不能包含特殊字符
     */
    private void checkFieldaliasIllegal(ExtendedDataEntity dataEntity, String name) {
        //名称不能包含特殊字符【】[]】
        if (StringCheckUtils.checkNameIsContainSpecialChar(name)) {
            // This is reported with addErrorMessage, while the other checks in this class use
            // addFatalErrorMessage.
            this.addErrorMessage(dataEntity, ResManager.loadKDString("名称不能包含特殊字符“【”、“[”、“]”、“】”。", "AccumulatorSaveValidator_1", "swc-hsas-opplugin", new Object[0]));
        }
    }
}
