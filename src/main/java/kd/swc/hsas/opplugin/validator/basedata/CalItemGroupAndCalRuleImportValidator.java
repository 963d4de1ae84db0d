/*
 * Checks the entry rows of calculation item groups and calculation rules on save, submit, audit
 * and confirmchange, after the base validator has run. Drafts are skipped under the conditions in
 * validate. For every other record, checkEntryData picks the entry collection by entity key:
 * calruleitementry for hsas_calrule and entryentity otherwise. It requires at least one row and
 * rejects a salary item repeated across rows. For each first occurrence, it checks the formula
 * against the data source and then, through checkFormulaStatus, against the formula's status and
 * enable flag.
 */
package kd.swc.hsas.opplugin.validator.basedata;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.opplugin.validator.SWCDataBaseValidator;

public class CalItemGroupAndCalRuleImportValidator extends SWCDataBaseValidator {

    @Override
    public void validate() {
        // The base checks run first, and any errors they add stay alongside the ones added here.
        super.validate();
        Map<String, String> variables = getOption().getVariables();
        if (SWCStringUtils.equals("save", this.getOperateKey()) || SWCStringUtils.equals("submit", this.getOperateKey())
                || SWCStringUtils.equals("audit", this.getOperateKey()) || "confirmchange".equals(this.getOperateKey())
                || "confirmchange".equals(this.getOperateKey())) {
            ExtendedDataEntity[] extendedDataEntities = this.getDataEntities();
            for (ExtendedDataEntity dataEntity : extendedDataEntities) {
                // 草稿数据跳过分录校验
                if ((SWCStringUtils.equals("submit", this.getOperateKey()) && checkIsDraft(dataEntity, variables.containsKey("isDetail"))) ||
                        (variables.containsKey("save") && dataEntity.getDataEntity().getBoolean("isdraft"))) {
                    continue;
                }
                this.checkEntryData(dataEntity);
            }
        }
    }

    private void checkEntryData(final ExtendedDataEntity dataEntity) {
        final DynamicObject data = dataEntity.getDataEntity();
        DynamicObjectCollection entryentityColl = null;
        String entity = this.getEntityKey();
        if (SWCStringUtils.equals(entity, "hsas_calrule")) {
            entryentityColl = data.getDynamicObjectCollection("calruleitementry");
        } else {
            entryentityColl = data.getDynamicObjectCollection("entryentity");
        }
        if (entryentityColl == null || entryentityColl.size() == 0) {
            addErrorMessage(dataEntity, ResManager.loadKDString("请填写“薪酬项目构成及计算公式”。", "CalItemGroupSaveValidator_0", "swc-hsas-opplugin", new Object[0]));
        } else {
            // Maps each salary item id to the 1-based row of its first occurrence. For example,
            // item 100 on rows 1 and 3 reports row 3 against row 1, and row 3's formula is not
            // checked.
            Map<Long, Integer> salaryItemMap = new HashMap<>(entryentityColl.size());
            int index = 0;
            Long salaryItemId = null;
            Integer tempIndex = null;
            DynamicObject formula = null;
            for (final DynamicObject entry : entryentityColl) {
                ++index;
                salaryItemId = entry.getLong("salaryitem.id");
                tempIndex = salaryItemMap.get(salaryItemId);
                if (tempIndex != null) {
                    addErrorMessage(dataEntity, MessageFormat.format(ResManager.loadKDString("第{0}行分录，薪酬项目与第{1}行分录的薪酬项目重复。", "CalItemGroupAndCalRuleImportValidator_2", "swc-hsas-opplugin", new Object[0]), index, tempIndex));
                } else {
                    salaryItemMap.put(salaryItemId, index);
                    formula = entry.getDynamicObject("formula");
                    // With data source "1", the formula's salary item must match the row's; the
                    // long id is turned into a string for the comparison.
                    if (formula != null && "1".equals(entry.getString("datasource")) && !SWCStringUtils.equals(String.valueOf(salaryItemId), formula.getString("salaryitem.id"))) {
                        addErrorMessage(dataEntity, String.format(Locale.ROOT, ResManager.loadKDString("第%s行分录，数据来源为计算公式时，填写的薪酬项目与计算公式基本信息中的薪酬项目不一致。", "CalItemGroupAndCalRuleImportValidator_0", "swc-hsas-opplugin", new Object[0]), index));
                    } else if (formula != null && !"1".equals(entry.getString("datasource"))) {
                        addErrorMessage(dataEntity, ResManager.loadKDString("第{0}行分录，数据来源不是计算公式时，不能维护计算公式。", "CalItemGroupAndCalRuleImportValidator_3", "swc-hsas-opplugin", new Object[]{index}));
                    } else if (formula != null && this.checkFormulaStatus(entry, dataEntity, index)) {
                        ;
                    }
                }
            }

        }
    }


    /**
     * Returns true only after adding an error. It reports at most one problem per row: a status
     * other than C is reported before an enable value other than "1". A data source other than "1"
     * returns false with no checks.
     */
    private boolean checkFormulaStatus(DynamicObject entry, ExtendedDataEntity dataEntity, int index) {
        if (!"1".equals(entry.getString("datasource"))) {
            return false;
        } else if (!"C".equals(entry.getString("formula.status"))) {
            addErrorMessage(dataEntity, String.format(Locale.ROOT, ResManager.loadKDString("第%s行分录，计算公式的数据状态不是已审核状态。", "CalItemGroupAndCalRuleImportValidator_6", "swc-hsas-opplugin", new Object[0]), index));
            return true;
        } else if (!"1".equals(entry.getString("formula.enable"))) {
            addErrorMessage(dataEntity, String.format(Locale.ROOT, ResManager.loadKDString("第%s行分录，计算公式的使用状态不是可用状态。", "CalItemGroupAndCalRuleImportValidator_7", "swc-hsas-opplugin", new Object[0]), index));
            return true;
        } else {
            return false;
        }
    }


    /**
     * True only when isDetail is false and the record's isdraft flag is set.
     */
    private boolean checkIsDraft(final ExtendedDataEntity extendedDataEntity, final boolean isDetail) {
        if (!isDetail && extendedDataEntity.getDataEntity().getBoolean("isdraft")) {
            return true;
        }
        return false;
    }

}
