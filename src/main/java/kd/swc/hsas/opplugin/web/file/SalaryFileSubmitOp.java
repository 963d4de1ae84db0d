/*
 * Submit operation plugin for salary files. It asks for the status, date, employee, organization
 * and payroll fields its validators read, and runs network-control and common salary file
 * validation. After the transaction it replaces the result message with a fixed localized success
 * text.
 */
package kd.swc.hsas.opplugin.web.file;

import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.swc.hsas.opplugin.validator.salaryfile.SalaryFileCommonValidator;
import kd.swc.hsbp.opplugin.validator.SWCNetworkControlValidator;

/**
 * 薪资档案-提交操作
 */
public final class SalaryFileSubmitOp extends AbstractOperationServicePlugIn {
    /**
     * 操作准备界面字段
     *
     * @param args
     */
    public void onPreparePropertys(PreparePropertysEventArgs args) {
        List<String> fieldKeys = args.getFieldKeys();
        // Here firstbsed is requested as a top-level field, whereas save requests
        // payrollgroup.firstbsed.
        fieldKeys.add("firstbsed");
        // 状态
        fieldKeys.add("status");
        fieldKeys.add("paystatus");
        // 业务开始日期
        fieldKeys.add("bsed");
        // 业务结束日期
        fieldKeys.add("bsled");
        // 业务方案管控策略
        fieldKeys.add("salarycalcstyle.ctrlstrategy");
        // 使用组织
        fieldKeys.add("useorg");
        // 员工
        fieldKeys.add("employee");
        fieldKeys.add("employee.name");
        fieldKeys.add("employee.empnumber");
        fieldKeys.add("employee.globalperson.id");
        // 任职经历
        fieldKeys.add("assignment");
        // 人员工作关系id
        fieldKeys.add("empposorgrel");
        // 薪福管理类字段
        fieldKeys.add("payrollgroup");
        fieldKeys.add("payrollregion");

        // 业务主体
        fieldKeys.add("empgroup");

        fieldKeys.add("adminorg");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs args) {
        // Unlike save, submit neither calls the superclass onAddValidators nor adds
        // PersonCertValidator.
        args.addValidator(new SWCNetworkControlValidator());
        args.addValidator(new SalaryFileCommonValidator());
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs args) {
        String preMsg = ResManager.loadKDString("提交成功。", "SalaryFileSubmitOp_0", "swc-hsas-opplugin", new Object[0]);
        // setMessage overwrites whatever message the operation had produced rather than appending
        // to it.
        this.getOperationResult().setMessage(preMsg);
    }

}
