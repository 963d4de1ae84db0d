/*
 * Once TaxPersonRecordSendValidator has run, the transaction sets the sendstatus of every selected
 * record from the operation key. It then writes the records back to hsas_taxpersonrecord in one
 * update. onPreparePropertys loads sendstatus so it can be changed, along with the employee
 * fields.
 */
package kd.swc.hsas.opplugin.web.cntax.taxpersonrecord;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.swc.hsas.opplugin.validator.cntax.taxpersonrecord.TaxPersonRecordSendValidator;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.opplugin.web.SWCDataBaseOp;

/**
 * @Description:人员信息：报送/取消报送，更新报送状态
 */
public class TaxPersonRecordSendOp extends SWCDataBaseOp {
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        e.getFieldKeys().add("sendstatus");
        e.getFieldKeys().add("employee.empnumber");
        e.getFieldKeys().add("employee.name");
    }

    @Override
    public void onAddValidators(final AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new TaxPersonRecordSendValidator());
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        String operationKey = e.getOperationKey();
        // Any key other than "donothing_cancelsend", including the send key itself, results in
        // "sended".
        String changeStatus = "sended";
        if (SWCStringUtils.equals(operationKey, "donothing_cancelsend")){
            changeStatus = "unsend";
        }
        DynamicObject[] dataEntities = e.getDataEntities();
        for (DynamicObject dataEntity : dataEntities) {
            // Every selected entity gets the same status, whatever its current value.
            dataEntity.set("sendstatus", changeStatus);
        }
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_taxpersonrecord");
        // All entities are saved in one update call within the operation's transaction.
        helper.update(dataEntities);
    }
}
