/*
 * Delete operation for payroll calculation tasks. After the shared delete-or-abandon validator, it
 * removes data tied to the deleted tasks. The task ids are collected once and used to delete
 * hsas_calrecord and hsas_calrequest rows whose caltask is in that list. The same ids are then
 * passed to RetroCalService.deleteRetroCalTask.
 */
package kd.swc.hsas.opplugin.web.guide;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.InitOperationArgs;
import kd.bos.orm.query.QFilter;
import kd.swc.hsas.business.cal.service.RetroCalService;
import kd.swc.hsas.opplugin.validator.guide.CalPayRollTaskDeleteOrAbondonValidator;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.opplugin.web.SWCDataBaseOp;

/**
 * 薪酬发放向导-设置发放范围-删除操作
 */
public final class CalPayrollTaskDeleteOp extends SWCDataBaseOp {

    @Override
    public void initialize(InitOperationArgs args) {
        // Sets the option variable keyed hsas_calrecord to the value hsas_caldetail, so the value
        // is available to the rest of the operation.
        getOption().setVariableValue("hsas_calrecord", "hsas_caldetail");
    }

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> fieldKeys = e.getFieldKeys();
        // id is loaded because beginOperationTransaction builds its id list from it.
        fieldKeys.add("id");
        fieldKeys.add("taskstatus");
        fieldKeys.add("calpersoncount");
    }

    @Override
    public void onAddValidators(final AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        // 薪酬核算任务-删除or废弃校验
        e.addValidator(new CalPayRollTaskDeleteOrAbondonValidator());
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        DynamicObject[] dataEntities = e.getDataEntities();
        // The ids keep the batch order. One list drives all three deletes: for tasks 101 and 102,
        // each step targets rows whose caltask is 101 or 102.
        List<Long> ids = Arrays.stream(dataEntities).map(o -> o.getLong("id")).collect(Collectors.toList());
        // 删除计算记录
        SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper(
                "hsas_calrecord");
        // Rows are removed by filter rather than loaded one by one, so the calculation records go
        // before the request records.
        serviceHelper.deleteByFilter(new QFilter("caltask", "in", ids).toArray());
        SWCDataServiceHelper requestHelper = new SWCDataServiceHelper(//申请记录表
                "hsas_calrequest");
        requestHelper.deleteByFilter(new QFilter("caltask", "in", ids).toArray());
        //补发任务
        RetroCalService retroCalService = new RetroCalService();
        // The retro tasks are removed last, after both table deletes in this hook.
        retroCalService.deleteRetroCalTask(ids);
    }
}
