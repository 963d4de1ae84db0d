/*
 * Save operation for pay-salary account special rules that adds the special-rule save validator on
 * top of the base class behaviour.
 */
package kd.swc.hsas.opplugin.web.basedata;

import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.swc.hsas.opplugin.validator.basedata.PaySalAccountSpecialRuleSaveValidator;
import kd.swc.hsbp.opplugin.web.SWCDataBaseOp;

/**
 * 发薪账户特殊规则-保存处理
 *
 */
public final class PaySalAccountSpecialRuleSaveOp extends SWCDataBaseOp {

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        // 校验器
        e.addValidator(new PaySalAccountSpecialRuleSaveValidator());
    }
}
