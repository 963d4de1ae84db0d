/*
 * Deletes payroll calculation approval bills and resets the calculation records and tasks tied to
 * them. Validators run first, and then, for the delete operation only, bills in status A supply
 * their ids and calculation task ids. The linked calculation persons are set to
 * approved-not-passed or to audit, depending on the not-passed ids found for those tasks. Each
 * task's status is then recomputed, and hsas_itemaccount rows pointing to the deleted bills are
 * removed.
 */
package kd.swc.hsas.opplugin.web.approvebill;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.swc.hsas.business.cal.helper.HSASCalApproveBillHelper;
import kd.swc.hsas.opplugin.validator.approvebill.CalApproveBillPermValidator;
import kd.swc.hsas.opplugin.validator.approvebill.CalApproveDeleteBillValidator;
import kd.swc.hsbp.business.cal.helper.PayrollTaskHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.enums.CalStateEnum;

/**
 * 审批单 - 删除操作
 *
 */
public final class CalApproveBillDeleteOp extends AbstractOperationServicePlugIn {
    /**
     * @see AbstractOperationServicePlugIn#onPreparePropertys(PreparePropertysEventArgs)
     */
    @Override
    public void onPreparePropertys(final PreparePropertysEventArgs e) {
        // billstatus decides which bills are handled, and caltasks is loaded with each bill for
        // the task lookup.
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("billstatus");
        fieldKeys.add("caltasks");
    }

    /**
     * @see kd.bos.entity.plugin.AbstractOperationServicePlugIn#onAddValidators(kd.bos.entity.plugin.AddValidatorsEventArgs)
     */
    @Override
    public void onAddValidators(AddValidatorsEventArgs args) {
        args.addValidator(new CalApproveDeleteBillValidator());
        args.addValidator(new CalApproveBillPermValidator());
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs args) {
        String operationKey = args.getOperationKey();
        if ("delete".equals(operationKey)) {
            DynamicObject[] dataEntities = args.getDataEntities();
            List<Long> approveBillIdList = new ArrayList<>(10);
            // This is a List, so a task shared by two bills appears twice and its status update
            // runs twice.
            List<Long> calTaskIdSet = new ArrayList(16);
            for (DynamicObject dataEntity : dataEntities) {
                String billStatus = dataEntity.getString("billstatus");
                // Bills in other statuses are deleted without touching calculation records, tasks
                // or item accounts.
                if ("A".equals(billStatus)) {
                    approveBillIdList.add(dataEntity.getLong("id"));
                    //获取算薪任务
                    calTaskIdSet.addAll(HSASCalApproveBillHelper.getCalTask(dataEntity));
                }
            }
            HSASCalApproveBillHelper approveBillHelper = new HSASCalApproveBillHelper();
            //未定时工作流审批不通过流程id
            Map<Long, Integer> unAuditCalPersonMap = new HashMap(16);
            /* 通过任务id找未通过流程id */
            Map<Long, Integer> calPersonMap = approveBillHelper.getNotPassCalPersonIds(calTaskIdSet, unAuditCalPersonMap);
            HSASCalApproveBillHelper helper = new HSASCalApproveBillHelper();
            updateCalPersonCalstate(approveBillIdList, calPersonMap, helper, unAuditCalPersonMap);
            //更新算薪任务流程状态
            for (Long calTaskId : calTaskIdSet) {
                // Runs after the calculation person statuses have been saved by the call above.
                PayrollTaskHelper.updateCalPayRollTaskStatus(calTaskId);
            }
            //删除审批单时删除明细项目数据
            QFilter accountFilter = new QFilter("approvebill", "in", approveBillIdList);
            // Removes every item account row whose approvebill is one of the handled bill ids.
            HRBaseServiceHelper.create("hsas_itemaccount").deleteByFilter(accountFilter.toArray());
        }
    }

    /**
     * 更新算薪流程状态
     */
    protected void updateCalPersonCalstate(List<Long> approveBillIdList, Map<Long, Integer> calPersonMap, HSASCalApproveBillHelper helper, Map<Long, Integer> unAuditCalPersonMap) {
        SWCDataServiceHelper calHelper = new SWCDataServiceHelper("hsas_calperson");
        // The helper decides from the bill ids which calculation persons are affected.
        DynamicObject[] calList = helper.getNeedUpdateCalPersonList(approveBillIdList, calHelper);
        //更新算薪流程
        for (DynamicObject cal : calList) {
            long id = cal.getLong("id");
            /*存在已审核未通过审批单时且其他审批单非未通过更新的为已审批不通过状态*/
            if (calPersonMap.containsKey(id) && !unAuditCalPersonMap.containsKey(id)) {
                cal.set("calstatus", CalStateEnum.APPROVALED_NOT_PASS.getCode());
            } else {
                cal.set("calstatus", CalStateEnum.AUDIT.getCode());
            }

        }
        // All loaded calculation records are saved in a single call.
        calHelper.update(calList);
    }
}
