/*
 * Withdraws submitted approval bills. The unsubmit and permission validators run first. Then
 * beginOperationTransaction gathers the ids of every bill in the operation, asks the approval bill
 * helper for the calculation persons to change, sets each person's calculation status to
 * waiting-for-approval, and writes them in one update.
 */
package kd.swc.hsas.opplugin.web.approvebill;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.swc.hsas.business.cal.helper.HSASCalApproveBillHelper;
import kd.swc.hsas.opplugin.validator.approvebill.CalApproveBillPermValidator;
import kd.swc.hsas.opplugin.validator.approvebill.CalApproveUnsubmitBillValidator;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.enums.CalStateEnum;

/**
 * 撤回
 */
public final class CalApproveBillUnsubmitOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs args) {
        List<String> fieldKeys = args.getFieldKeys();
        fieldKeys.add("caltasks");// 核算任务
        fieldKeys.add("billstatus");// 单据状态
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs args) {
        // The unsubmit validator is added before the permission validator.
        args.addValidator(new CalApproveUnsubmitBillValidator());
        args.addValidator(new CalApproveBillPermValidator());
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs args) {
        String operationKey = args.getOperationKey();
        // Only the "unsubmit" key triggers the status change.
        if ("unsubmit".equals(operationKey)) {

            DynamicObject[] dataEntities = args.getDataEntities();
            // 获取核算任务id
            List<Long> calTaskIdSet = new ArrayList<>(16);
            // 审批单据id
            List<Long> approveBillIdList = new ArrayList<>();
            // Every bill that reached this step contributes its id, with no status filter here.
            // The person list below is derived from these bill ids alone.
            setApproveBillState(dataEntities, approveBillIdList, calTaskIdSet);

            SWCDataServiceHelper calHelper = new SWCDataServiceHelper("hsas_calperson");

            // 更新状态为待审核
            HSASCalApproveBillHelper helper = new HSASCalApproveBillHelper();
            DynamicObject[] calPersonList = helper.getNeedUpdateCalPersonList(approveBillIdList, calHelper);
            for (DynamicObject calPerson : calPersonList) {
                // Every returned person gets the same status, whatever status it had before.
                calPerson.set("calstatus", CalStateEnum.WAIT_APPROVALED.getCode());
            }

            calHelper.update(calPersonList);
        }
    }

    /**
     * Appends each bill's id and calculation tasks to the output lists. It reads the bills and
     * changes nothing on them.
     */
    protected void setApproveBillState(DynamicObject[] dataEntities, List<Long> approveBillIdList,
            List<Long> calTaskIdSet) {
        for (DynamicObject dataEntity : dataEntities) {
            Long approveBillId = dataEntity.getLong("id");
            approveBillIdList.add(approveBillId);
            calTaskIdSet.addAll(HSASCalApproveBillHelper.getCalTask(dataEntity));
        }
    }
}
