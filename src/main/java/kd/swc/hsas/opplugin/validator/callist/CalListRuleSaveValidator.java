/*
 * Checks a general calculation-list rule before it is saved: its rule content must be given and
 * must be a JSON text.
 */
package kd.swc.hsas.opplugin.validator.callist;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.opplugin.validator.SWCDataBaseValidator;

/**
 * 核算名单通用规则保存校验器
 */
public class CalListRuleSaveValidator extends SWCDataBaseValidator {

    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : getDataEntities()) {
            String ruleContent = dataEntity.getDataEntity().getString("rulecontent");
            if (SWCStringUtils.isEmpty(ruleContent) || ruleContent.trim().isEmpty()) {
                addErrorMessage(dataEntity, ResManager.loadKDString("请设置规则内容。", "CalListRuleSaveValidator_0", "swc-hsas-opplugin"));
            } else if (!JSON.isValid(ruleContent)) {
                addErrorMessage(dataEntity, ResManager.loadKDString("规则内容格式不正确。", "CalListRuleSaveValidator_1", "swc-hsas-opplugin"));
            }
        }
    }
}
