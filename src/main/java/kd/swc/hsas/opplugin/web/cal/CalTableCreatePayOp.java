/*
 * Bulk-updates the pay status of calculation records. Inside the transaction, any record whose pay
 * status is "not created" is moved in memory to "unpaid". At the end of the transaction, every
 * selected record is saved, including the ones whose status did not change.
 */
package kd.swc.hsas.opplugin.web.cal;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.swc.hsbp.common.enums.PayStateEnum;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * 批量更新支付状态
 */
public final class CalTableCreatePayOp extends AbstractOperationServicePlugIn {

    private static final Log log = LogFactory.getLog(CalTableCreatePayOp.class);

    /**
     * The pay status is read in beginOperationTransaction, and these keys make sure it and the
     * other listed fields are loaded on each record.
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("paystatus");
        fieldKeys.add("calstatus");
        fieldKeys.add("onholdstatus");
        fieldKeys.add("calresultid");
        fieldKeys.add("caltask.id");

    }

    /**
     * Only the base class's validators are registered. No record-level check is added before the
     * status changes.
     */
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        DynamicObject[] dataEntities = e.getDataEntities();
        for (DynamicObject calPerson : dataEntities) {
            String payStatus = calPerson.getString("paystatus");
            // Only the "not created" code is changed. Records with any other pay status keep their
            // value.
            if(SWCStringUtils.equals(payStatus, PayStateEnum.UNCREATE.getCode())){
                //未生成变为未发放
                calPerson.set("paystatus", PayStateEnum.UNPAY.getCode());
            }
        }
    }
    /**
     * The save happens here rather than in beginOperationTransaction, so it covers the status
     * changes made there for the whole batch in one call.
     */
    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        DynamicObject[] dataEntities = e.getDataEntities();
        SaveServiceHelper.save(dataEntities);
    }

}
