/*
 * Disable operation for the pay-salary account configuration list: it requests no extra fields and
 * only registers the list disable validator, so all checking is left to that validator.
 */
package kd.swc.hsas.opplugin.web.basedata;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.swc.hsas.opplugin.validator.basedata.PaySalAccountDisableListValidator;

/**
 * 发薪账户配置-列表页禁用处理
 */
public final class PaySalAccountConfigListDisableOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        // 禁用校验器
        e.addValidator(new PaySalAccountDisableListValidator());
    }

}
