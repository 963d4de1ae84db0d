/*
 * Approves calculation records. Each selected person is set to the approval state, and any unpaid,
 * pending or failed pay status is reset to unpaid. These changes are only made in memory at the
 * start of the transaction. At the end of the transaction, the person ids are used to set the
 * status on every pay detail that is not abandoned, and then both the pay details and the persons
 * are saved. After commit, each distinct calculation task has its status recomputed under a lock.
 */
package kd.swc.hsas.opplugin.web.cal;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.swc.hsas.opplugin.validator.cal.CalTableApproveValidator;
import kd.swc.hsas.opplugin.validator.cal.SchemeAfterCalValidator;
import kd.swc.hsbp.business.cal.helper.PayrollTaskHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.enums.CalStateEnum;
import kd.swc.hsbp.common.enums.PayStateEnum;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * @Description 核算审批
 */

public final class CalTableApproveOp extends AbstractOperationServicePlugIn {

    private static final Log log = LogFactory.getLog(CalTableApproveOp.class);

    /**
     * These are the fields that the validators and the transaction steps read. The task id is also
     * used to find which tasks to refresh.
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("paystatus");
        fieldKeys.add("calstatus");
        fieldKeys.add("salaryfilev.number");
        fieldKeys.add("salaryfile.status");
        fieldKeys.add("onholdstatus");
        fieldKeys.add("caltask");
        fieldKeys.add("caltask.id");
    }

    /**
     * The validators are appended in this order after the base ones, so the scheme check is
     * registered ahead of the approval check.
     */
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new SchemeAfterCalValidator());
        e.addValidator(new CalTableApproveValidator());

    }

    /**
     * No save happens here. The changed status values are written out later, in
     * endOperationTransaction.
     */
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        DynamicObject[] dataEntities = e.getDataEntities();

        for (DynamicObject calPerson : dataEntities) {
            calPerson.set("calstatus", CalStateEnum.APPROVAL.getCode());
            String payStatus = calPerson.getString("paystatus");
            // 未发放、待发放、发放失败的统一置为未发放
            if (SWCStringUtils.equals(payStatus, PayStateEnum.UNPAY.getCode())
                || SWCStringUtils.equals(payStatus, PayStateEnum.PREPAREPAY.getCode())
                || SWCStringUtils.equals(payStatus, PayStateEnum.PAYFAIL.getCode())) {
                // Any pay status other than these three, for example one that is already paid, is
                // left as it is.
                calPerson.set("paystatus", PayStateEnum.UNPAY.getCode());
            }

        }
    }

    /**
     * Runs after the status changes made in beginOperationTransaction. It first collects the
     * approved person ids, which are then used to find the pay details that belong to them.
     */
    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {

        long startTime = System.currentTimeMillis();
        // The capacity of 10 is only a starting size. The list grows to hold every record's id.
        List<Long> successList = new ArrayList<>(10);
        DynamicObject[] dataEntities = e.getDataEntities();
        for (DynamicObject dataEntity : dataEntities) {
            successList.add(dataEntity.getLong("id"));
        }
        // 更新发放明细状态
        SWCDataServiceHelper payDetailHelper = new SWCDataServiceHelper("hsas_paydetail");
        QFilter filter = new QFilter("calpersonid", "in", successList);
        // Abandoned pay details for the same persons are excluded, so their state is not touched.
        filter.and(new QFilter("abandonedstatus", "=", false));
        DynamicObject[] payDetails = payDetailHelper.query("paystate", new QFilter[] {filter});
        for (DynamicObject payDetail : payDetails) {
            // Every matching detail gets the literal value "1", whatever its previous state was.
            payDetail.set("paystate", "1");
        }

        // Both timing logs carry the request trace id, so the preparation time and the save time
        // can be matched to the same call.
        log.info("{}审批时数据准备耗时：{}", RequestContext.get().getTraceId(), (System.currentTimeMillis() - startTime));
        startTime = System.currentTimeMillis();
        payDetailHelper.save(payDetails);

        // This save is what stores the calstatus and paystatus values set in
        // beginOperationTransaction. Without it, only the pay details would change.
        SaveServiceHelper.save(dataEntities);
        log.info("{}审批时修改数据库耗时：{}", RequestContext.get().getTraceId(), (System.currentTimeMillis() - startTime));
    }

    /**
     * Tasks are collected into a set, so each task's status is recomputed once per operation.
     */
    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);

        DynamicObject[] dataEntitys = e.getDataEntities();
        Set<Long> taskIdSet = Arrays.stream(dataEntitys).map(dataEntity -> dataEntity.getLong("caltask.id"))
            .collect(Collectors.toSet());
        for (Long taskId : taskIdSet) {
            PayrollTaskHelper.updateCalPayRollTaskStatusWithLock(taskId);

        }

    }

}
