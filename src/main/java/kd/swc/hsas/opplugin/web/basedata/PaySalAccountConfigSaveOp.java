/*
 * Save operation for the pay-salary account default rule: it makes the entry rows' payment fields
 * available and registers the default-rule save validator, doing no work of its own inside the
 * transaction.
 */
package kd.swc.hsas.opplugin.web.basedata;

import java.util.List;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.swc.hsas.opplugin.validator.basedata.PaySalAccountDefaultRuleSaveValidator;

/**
 * 发薪账户配置-默认规则保存
 *
 */
public final class PaySalAccountConfigSaveOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // Every requested key is a sub-field of the opentryentity rows: salary item, currency,
        // payment way, scale, amount, subject, type, bank purpose and payroll-account relation,
        // each with its data companion where one exists, so the validator can check every row.
        List<String> fieldKeys = e.getFieldKeys();
        // 薪资项目、对应数据、对应货币、对应货币数据、发放方式、发放比例、发放金额、记账科目（核算项目）、数据类型和银行发薪用途值
        fieldKeys.add("opentryentity.opsalaryitem");
        fieldKeys.add("opentryentity.opsalaryitemdata");
        fieldKeys.add("opentryentity.oppaycurrency");
        fieldKeys.add("opentryentity.oppaycurrencydata");
        fieldKeys.add("opentryentity.oppaymentway");
        fieldKeys.add("opentryentity.oppayscale");
        fieldKeys.add("opentryentity.oppayamount");
        fieldKeys.add("opentryentity.oppaysubject");
        fieldKeys.add("opentryentity.oppaytype");
        fieldKeys.add("opentryentity.opbankpurposedata");
        // 发放银行账号关联关系
        fieldKeys.add("opentryentity.oppayrollacrelation");
        fieldKeys.add("opentryentity.oppayrollacrelationdata");
        // 银行发薪用途
        fieldKeys.add("opentryentity.opbankpurpose");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        // 默认规则保存校验
        e.addValidator(new PaySalAccountDefaultRuleSaveValidator());
    }

    /**
     * Empty override: the save runs with no extra processing inside the transaction.
     */
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {

    }

}
