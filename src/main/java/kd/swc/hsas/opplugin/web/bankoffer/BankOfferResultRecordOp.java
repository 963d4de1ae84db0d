/*
 * Records the bank's processing result on bank report log records. After
 * BankOfferResultRecordValidator has run, the text in the option variable "text" is written to
 * bankofferresult on every selected record and saved through the hsas_bankreportlog service
 * helper.
 */
package kd.swc.hsas.opplugin.web.bankoffer;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.swc.hsas.opplugin.validator.bankoffer.BankOfferResultRecordValidator;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * 记录银行处理结果
 */
public final class BankOfferResultRecordOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs args) {
        // bankofferresult must be loaded so that the value set in beginOperationTransaction is
        // saved.
        List<String> fieldKeys = args.getFieldKeys();
        fieldKeys.add("creator");
        fieldKeys.add("bankofferresult");
    }

    @Override
    public void onAddValidators(final AddValidatorsEventArgs args) {
        args.addValidator(new BankOfferResultRecordValidator());
    }

    @Override
    public void beginOperationTransaction(final BeginOperationTransactionArgs args) {
        DynamicObject[] dataEntities = args.getDataEntities();
        OperateOption option = this.getOption();
        Map<String, String> variables = option.getVariables();
        String bankOfferResult = variables.get("text");
        // An empty or missing text leaves the records unchanged and saves nothing, so this
        // operation never clears an existing result.
        if (SWCStringUtils.isNotEmpty(bankOfferResult)) {
            SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_bankreportlog");
            for (DynamicObject dynamicObject : dataEntities) {
                dynamicObject.set("bankofferresult", bankOfferResult);
            }
            helper.update(dataEntities);
        }
    }

}
