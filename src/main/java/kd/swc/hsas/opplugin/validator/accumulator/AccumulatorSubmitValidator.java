/*
 * Checks accumulator records before they are submitted. It applies the same name, date, item and
 * percentage rules as the save check, and also requires at least one accumulator member entry. For
 * each data entity the base validation runs first, then the entry count is checked, then the name,
 * then the dates of every entry, and then each entry's item and percentage fields. Every failure
 * only adds a message to that entity and validation carries on, so a record can collect several
 * messages at once.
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

public class AccumulatorSubmitValidator extends SWCDataBaseValidator {

    @Override
    public void validate() {
        // The inherited SWCDataBaseValidator checks run once before any entity is inspected.
        super.validate();
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject data = dataEntity.getDataEntity();
            DynamicObjectCollection accMemberEntry = data.getDynamicObjectCollection("accmemberentry");
            // An empty entry list adds a fatal message but does not skip the rest. The date and
            // item loops that follow simply find nothing to iterate.
            if (accMemberEntry.size() <= 0) {
                this.addFatalErrorMessage(dataEntity, ResManager.loadKDString("请至少维护一个累加成员后再提交。", "AccumulatorSubmitValidator_1", "swc-hsas-opplugin", new Object[0]));
            }
            String name = data.getString("name");
            checkFieldaliasIllegal(dataEntity, name);
            // The entry collection fetched above is passed in directly. checkAccMemItem reads
            // accmemberentry from the data object again instead.
            checkStartDateAndEndDate(dataEntity, accMemberEntry);
            checkAccMemItem(dataEntity, data);
        }
    }


    /**
     * 开始日期不能大于结束日期
     */
    private void checkStartDateAndEndDate(ExtendedDataEntity dataEntity, DynamicObjectCollection accMemberEntry) {
        for (DynamicObject entry : accMemberEntry) {
            Date startDate = entry.getDate("accmemstartdate");
            Date endDate = entry.getDate("accmemenddate");
            // A null end date is treated as open-ended and passes. Equal dates pass because
            // after() is strict, so only a start later than the end is rejected.
            if (endDate != null && startDate.after(endDate)) {
                this.addFatalErrorMessage(dataEntity, ResManager.loadKDString("开始日期需小于等于结束日期。",
                        "AccumulatorSubmitValidator_0", "swc-hsas-opplugin", new Object[0]));
            }
        }
    }

    /**
     * 校验名称不能包含特殊字符
     */
    private void checkFieldaliasIllegal(ExtendedDataEntity dataEntity, String name) {
        //名称不能包含特殊字符【】[]】
        if (StringCheckUtils.checkNameIsContainSpecialChar(name)) {
            // The message resource key is the one used by AccumulatorSaveValidator, so both
            // validators show the same text. Unlike the other checks, this one uses
            // addErrorMessage rather than the fatal variant.
            this.addErrorMessage(dataEntity, ResManager.loadKDString("名称不能包含特殊字符“【”、“[”、“]”、“】”。"
                    , "AccumulatorSaveValidator_1", "swc-hsas-opplugin", new Object[0]));
        }
    }


    /**
     * 校验项目名称都不能为空
     */
    private void checkAccMemItem(ExtendedDataEntity extendedDataEntity, DynamicObject data) {
        DynamicObjectCollection accMemEntrys = data.getDynamicObjectCollection("accmemberentry");
        for (DynamicObject entry : accMemEntrys) {
            String memberType = entry.getString("membertype");
            // Member type "2" must reference a bizitem. Every other member type must reference a
            // salaryitem.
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
            // Called for every entry whatever the item check above found, so one entry can add
            // both an item message and a percentage message.
            checkPercert(extendedDataEntity, entry);
        }
    }

    /**
     * 按累加百分比类型校验对应的百分比值不能为空
     */
    private void checkPercert(ExtendedDataEntity extendedDataEntity, DynamicObject entry) {
        // Percent type "1" needs percentfixval, "2" needs a formula reference and "3" needs a
        // non-empty fixparam. Unknown or missing types pass without a check.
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

}
