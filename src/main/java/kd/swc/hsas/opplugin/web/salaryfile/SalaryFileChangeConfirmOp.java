/*
 * Confirms payroll personnel changes onto salary files. Before the transaction, each row is
 * pointed at the salary file whose id is its "boid" and gets status "C". SalaryFileHelper then
 * fills in the admin-org version. After the transaction, person change records are generated, and
 * tax certificate files are recalculated for the rows' employees. If change generation reports no
 * success, its message is passed through the option variable "showGenPersonChangeTip" to
 * afterExecuteOperationTransaction, which appends it to the result message.
 */
package kd.swc.hsas.opplugin.web.salaryfile;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.swc.hsas.business.file.PersonCertCommonHelper;
import kd.swc.hsas.business.salaryfile.SalaryFileHelper;
import kd.swc.hsas.business.salaryfile.SalaryFileServiceHelper;
import kd.swc.hsas.opplugin.validator.salaryfile.PersonCertValidator;
import kd.swc.hsas.opplugin.validator.salaryfile.SalaryFileCommonValidator;
import kd.swc.hsas.opplugin.validator.salaryfile.SalaryFileSaveValidator;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

import org.apache.commons.collections.MapUtils;

/**
 * Description: 发薪人员异动确认
 * 
 */


public final class SalaryFileChangeConfirmOp extends AbstractOperationServicePlugIn {

    private static final Log log = LogFactory.getLog(SalaryFileChangeConfirmOp.class);

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs args) {
        // Adds the employee, name and admin-org fields to the properties loaded for each entity,
        // so the later steps can read them from the data entities.
        List<String> fieldKeys = args.getFieldKeys();
        fieldKeys.add("employee.globalperson.id");
        fieldKeys.add("name");
        fieldKeys.add("adminorg");
        fieldKeys.add("empposorgrel.adminorg");
        fieldKeys.add("empposorgrel.adminorgvid");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs args) {
        args.addValidator(new SalaryFileCommonValidator());
        args.addValidator(new SalaryFileSaveValidator());
        // 个税相关校验
        args.addValidator(new PersonCertValidator());
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs args) {
        long startTime = System.currentTimeMillis();
        DynamicObject[] selectedRows = args.getDataEntities();
        // A null or empty selection returns at once, with nothing changed and nothing logged.
        if (ArrayUtils.isEmpty(selectedRows)) {
            return;
        }

        SWCDataServiceHelper fileHelper = new SWCDataServiceHelper("hsas_salaryfile");
        for (DynamicObject dataEntity : selectedRows) {
            // An unsaved hsas_salaryfile object carrying only the id from "boid" is enough to fill
            // the salaryfile reference without loading the whole file.
            DynamicObject fileDy = fileHelper.generateEmptyDynamicObject();
            fileDy.set("id", dataEntity.getLong("boid"));
            dataEntity.set("salaryfile", fileDy);
            dataEntity.set("name", dataEntity.get("name"));
            // 设置档案状态
            dataEntity.set("status", "C");
        }

        // 设置行政组织版本
        SalaryFileHelper.setAdminorgVid(selectedRows);

        log.info("SWC_HSAS_SALARYFILE, SalaryFileChangeConfirmOp.beforeExecuteOperationTransaction, cost time = {}, size = {}",
            System.currentTimeMillis() - startTime, selectedRows.length);
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        long startTime = System.currentTimeMillis();
        // 生成薪资档案变更
        DynamicObject[] dataEntities = e.getDataEntities();
        // A null result skips the tip. A result whose "success" entry is false has its "message"
        // stored in the options, because the result message can only be changed in the
        // after-operation step. The tax recalculation below runs either way, keyed by each row's
        // employee id.
        Map<String, Object> result = SalaryFileServiceHelper.genPersonChangeForSalaryFile(Arrays.asList(dataEntities));
        // 变更没出现异常但是没通知成功
        if ((null != result) && (!MapUtils.getBoolean(result, "success"))) {
            // 将提示信息存入option 在 afterOperation 页面显示
            this.getOption().setVariableValue("showGenPersonChangeTip", MapUtils.getString(result, "message"));
        }

        /* 计算个税档案 */
        // 计算人员编号
        List<Long> pIds = Arrays.stream(dataEntities).map(dy -> dy.getLong("employee.id")).collect(Collectors.toList());

        // 计算人员个税档案
        PersonCertCommonHelper.calPersonCertByEmployeeId(pIds);

        log.info("SWC_HSAS_SALARYFILE, SalaryFileChangeConfirmOp.endOperationTransaction, cost time = {}, size = {}",
            System.currentTimeMillis() - startTime, dataEntities == null ? 0 : dataEntities.length);
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs args) {
        // A null tip means change generation either succeeded or returned no result, so the
        // existing message is left as it is.
        String showGenPersonChangeTip = (String) this.getOption().getVariableValue("showGenPersonChangeTip", null);
        if (null != showGenPersonChangeTip) {
            String message = this.getOperationResult().getMessage();
            this.getOperationResult().setMessage(message + showGenPersonChangeTip);
        }
        // The result message is always shown, whether or not a tip was appended.
        this.getOperationResult().setShowMessage(true);
    }
}
