/*
 * Submits agency pay bills. It loads the entry grid with its details, the status fields, the
 * payroll groups and the organization, and adds no validators or transaction work of its own.
 */
package kd.swc.hsas.opplugin.web.agencypay;

import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;

/**
 * @Description 提交代发薪单操作插件
 */
public final class AgencyPaySubmitOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs args) {
        List<String> fieldKeys = args.getFieldKeys();
        fieldKeys.add("entryentity");
        fieldKeys.add("entryentity.paydetail");
        fieldKeys.add("agencypaystatus");
        fieldKeys.add("billstatus");
        fieldKeys.add("payrollgrp.id");
        fieldKeys.add("org.id");
        fieldKeys.add("payrollgrpmul");
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs args) {
        // 批量提交，是否显示提交失败弹框
        OperateOption operateOption = getOption();
        // The variable is set to the string true on every submit, whatever the number of bills,
        // before the transaction starts.
        operateOption.setVariableValue("pushandsave_showfailrow", "true");
    }
}
