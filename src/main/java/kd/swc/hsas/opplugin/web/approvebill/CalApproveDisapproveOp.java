/*
 * Rejects approval bills. Once the validators pass, beginOperationTransaction reloads the bills by
 * id, collects every detail person and marks each bill with status "F". A pay detail helper sorts
 * those persons and returns the pay details to change. The persons are then reset to audit, with
 * pay status cleared for some, and bills are saved last. After the operation returns,
 * onReturnOperation unlocks the pay details named by the operate and batch id in the option.
 */
package kd.swc.hsas.opplugin.web.approvebill;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.ReturnOperationArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.swc.hsas.business.agencypay.PayDetailLockHelper;
import kd.swc.hsas.business.approve.ApproveBillService;
import kd.swc.hsas.business.cal.helper.CalDetailHelper;
import kd.swc.hsas.opplugin.validator.approvebill.CalApproveBillPermValidator;
import kd.swc.hsas.opplugin.validator.approvebill.CalApproveDisapproveValidator;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.enums.CalStateEnum;
import kd.swc.hsbp.common.enums.PayStateEnum;

/**
 * 审批拒绝
 */
public final class CalApproveDisapproveOp extends AbstractOperationServicePlugIn {
    private static final Log logger = LogFactory.getLog(CalApproveDisapproveOp.class);

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs args) {
        List<String> fieldKeys = args.getFieldKeys();
        fieldKeys.add("calentryentity");
        fieldKeys.add("calentryentity.calpersonid");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs args) {
        // The base validators come first, then the disapprove validator, then the permission
        // validator.
        super.onAddValidators(args);
        args.addValidator(new CalApproveDisapproveValidator());
        args.addValidator(new CalApproveBillPermValidator());
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs args) {
        DynamicObject[] entities = args.getDataEntities();
        List<Long> pkIdList = new ArrayList<>(10);
        for (DynamicObject entry : entities) {
            pkIdList.add(entry.getLong("id"));
        }
       
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_approvebill");
        // The bills are reloaded by id rather than taken from the operation's entities. Person
        // ids, bill numbers and the new status all come from these reloaded copies, which are what
        // is saved at the end.
        DynamicObject[] approveBillList = ApproveBillService.getApproveBillList(pkIdList, helper);

        List<Long> calPersonIds = new ArrayList<>(approveBillList.length);
        for (DynamicObject approveBillDy : approveBillList) {
            logger.info("disapprove op approvebillno is {}", approveBillDy.getString("billno"));
            DynamicObjectCollection approveBillEntry = approveBillDy.getDynamicObjectCollection("calentryentity");
            approveBillEntry
                .forEach(approveBillEnt -> calPersonIds.add(approveBillEnt.getLong("calpersonid")));

            // The status is set only in memory here and persisted by the final update of
            // approveBillList.
            approveBillDy.set("billstatus", "F");
        }

        // 数据已经被删除或者流程到不可发放状态的置为未经发放状态
        List<Long> updateStatusCalPersons = new ArrayList<>(10);
        // 更新为核算中：待审核
        List<Long> updateCalStatusCalPersons = new ArrayList<>(10);

        // handle the pay detail
        List<DynamicObject> updatePayDetails = CalDetailHelper.unApproveHandlePayDetail(calPersonIds,
            updateStatusCalPersons, updateCalStatusCalPersons);
        logger.info(
            "disapprove op calPersonIds is {}, updatePayDetails size is {}, updateCalStatusCalPersons is {}, updateStatusCalPersons is {}",
            calPersonIds, updatePayDetails.size(), updateCalStatusCalPersons, updateStatusCalPersons);

        SWCDataServiceHelper payDetailDataServiceHelper = new SWCDataServiceHelper("hsas_paydetail");
        payDetailDataServiceHelper.update(updatePayDetails.toArray(new DynamicObject[0]));

        // refresh person
        DynamicObject[] calPersonArr = ApproveBillService.getCalPersonList(calPersonIds);
        for (DynamicObject calPerson : calPersonArr) {
            // Only persons the helper listed get their pay status reset. Every person, listed or
            // not, is set back to audit.
            if (updateStatusCalPersons.contains(calPerson.getLong("id"))) {
                calPerson.set("paystatus", PayStateEnum.UNCREATE.getCode());
            }
            calPerson.set("calstatus", CalStateEnum.AUDIT.getCode());
        }
        SWCDataServiceHelper calPersonHelper = new SWCDataServiceHelper("hsas_person");
        calPersonHelper.update(calPersonArr);
        
        // Bills are written after the pay details and persons, so status "F" is stored in the same
        // transaction step as those changes.
        helper.update(approveBillList);
    }
    
    @Override
    public void onReturnOperation(ReturnOperationArgs e) {
        // 解锁代发明细
        OperateOption option = getOption();
        // Unlocking runs when the operation returns, using the operate key and batch id read from
        // the operation option.
        PayDetailLockHelper.unlockDataByPerson(PayDetailLockHelper.getOperate(option), Lists.newArrayList(PayDetailLockHelper.getBatchId(option)));
    }
}
