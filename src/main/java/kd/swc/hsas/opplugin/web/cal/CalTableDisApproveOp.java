/*
 * Reverses approval of payroll persons. Persons whose pay is unpaid, prepared or failed are passed
 * to a helper, and the pay details the helper returns are updated. Persons the helper lists get
 * their pay status reset to not created, and every person's calculation status becomes audited.
 * These in-memory changes are saved in endOperationTransaction. After the transaction, each
 * distinct calculation task refreshes its status under lock, and when the operation returns, the
 * pay detail person lock named by the option's operate and batch id is released.
 */
package kd.swc.hsas.opplugin.web.cal;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.plugin.args.ReturnOperationArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.swc.hsas.business.agencypay.PayDetailLockHelper;
import kd.swc.hsas.business.cal.helper.CalDetailHelper;
import kd.swc.hsas.opplugin.validator.cal.CalTableDisApproveValidator;
import kd.swc.hsas.opplugin.validator.cal.SchemeAfterCalValidator;
import kd.swc.hsbp.business.cal.helper.PayrollTaskHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.enums.CalStateEnum;
import kd.swc.hsbp.common.enums.PayStateEnum;
import kd.swc.hsbp.common.util.SWCStringUtils;

public final class CalTableDisApproveOp extends AbstractOperationServicePlugIn {
    private static final Log log = LogFactory.getLog(CalTableDisApproveOp.class);

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // Loads the status fields that are read and set here, plus caltask.id, which is used to
        // refresh task status after the transaction.
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("paystatus");
        fieldKeys.add("calstatus");
        fieldKeys.add("salaryfilev.number");
        fieldKeys.add("onholdstatus");
        fieldKeys.add("salarystatus");
        fieldKeys.add("calresultid");
        fieldKeys.add("calresultid");
        fieldKeys.add("caltask");
        fieldKeys.add("caltask.id");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new SchemeAfterCalValidator());
        e.addValidator(new CalTableDisApproveValidator());
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        // Start time for the elapsed database time, which is logged with the request trace id once
        // the updates are done.
        long startTime = System.currentTimeMillis();
        DynamicObject[] entities = e.getDataEntities();
        List<Long> unPayDetailCalPersonIds = new ArrayList<>(entities.length);
        for (DynamicObject calPerson : entities) {
            // 未发放、准备发放、发放失败
            if (SWCStringUtils.equals(calPerson.getString("paystatus"), PayStateEnum.UNPAY.getCode())
                    || SWCStringUtils.equals(calPerson.getString("paystatus"), PayStateEnum.PREPAREPAY.getCode())
                    || SWCStringUtils.equals(calPerson.getString("paystatus"), PayStateEnum.PAYFAIL.getCode())) {
                unPayDetailCalPersonIds.add(calPerson.getLong("id"));
            }
        }
        List<Long> updateStatusCalPersons = new ArrayList<>(10);
        // The helper fills updateStatusCalPersons with the ids of persons whose pay status must
        // return to not created, and returns the pay detail objects to update; the third argument
        // is a fresh empty list.
        List<DynamicObject> updatePayDetails = CalDetailHelper.unApproveHandlePayDetail(unPayDetailCalPersonIds, updateStatusCalPersons, new ArrayList<>());
        SWCDataServiceHelper payDetailDataServiceHelper = new SWCDataServiceHelper("hsas_paydetail");
        payDetailDataServiceHelper.update(updatePayDetails.toArray(new DynamicObject[0]));
        for (DynamicObject calPerson : entities) {
            // Only persons listed by the helper get the not-created pay status; persons in any
            // other pay state keep theirs.
            if (updateStatusCalPersons.contains(calPerson.getLong("id"))) {
                calPerson.set("paystatus", PayStateEnum.UNCREATE.getCode());
            }
            // Every selected person gets the audited calculation status; these values are only set
            // here and are written by the save in endOperationTransaction.
            calPerson.set("calstatus", CalStateEnum.AUDIT.getCode());
        }
        log.info("{}反审批时修改数据库耗时：{}", RequestContext.get().getTraceId(), System.currentTimeMillis() - startTime);
    }

    /**
     * 保存计薪人员状态
     */
    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        DynamicObject[] dataEntities = e.getDataEntities();
        // Persists the paystatus and calstatus values set in beginOperationTransaction.
        SaveServiceHelper.save(dataEntities);
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);
        DynamicObject[] dataEntitys = e.getDataEntities();
        // Collecting task ids into a set refreshes each task once; for example, five persons from
        // two tasks give two calls.
        Set<Long> taskIdSet = Arrays.stream(dataEntitys)
            .map(dataEntity -> dataEntity.getLong("caltask.id"))
            .collect(Collectors.toSet());

        for (Long taskId : taskIdSet) {
            PayrollTaskHelper.updateCalPayRollTaskStatusWithLock(taskId);
        }
    }

    @Override
    public void onReturnOperation(ReturnOperationArgs e) {
        // The option supplies both the operate and the batch id that identify which pay detail
        // person lock is released.
        OperateOption option = getOption();
        // 释放发放明细的人员锁
        PayDetailLockHelper.unlockDataByPerson(PayDetailLockHelper.getOperate(option), Lists.newArrayList(PayDetailLockHelper.getBatchId(option)));
    }
}
