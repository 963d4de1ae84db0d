/*
 * Saves pay schedules with its own data service call instead of the standard save. generatesource
 * is normalized first. Only an import (the importtype variable is set) can keep "1"; every other
 * record is saved with "0". The loaded fields are the ones PayScheduleSaveValidator and the
 * normalization read.
 */
package kd.swc.hsas.opplugin.web.payschedule;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.swc.hsas.opplugin.validator.payschedule.PayScheduleSaveValidator;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.opplugin.web.SWCDataBaseOp;

/**
 * @Description 薪酬周期保存
 */
public final class PayScheduleSaveOp extends SWCDataBaseOp {
    /**
     * A static helper, shared by every instance of this operation.
     */
    private static final SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_payschedule");

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("startdate");
        fieldKeys.add("enddate");
        fieldKeys.add("number");
        fieldKeys.add("name");
        fieldKeys.add("payrollgrp");
        fieldKeys.add("payrollgrpv");
        fieldKeys.add("payrollscene");
        fieldKeys.add("calperiodtype");
        fieldKeys.add("calperiod");
        fieldKeys.add("description");
        fieldKeys.add("generatesource");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new PayScheduleSaveValidator());
    }

    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        // Marks the standard operation as cancelled; the entities are written by helper.save at
        // the end instead.
        e.setCancelOperation(true);
        DynamicObject[] dataEntities = e.getDataEntities();
        Map<String, String> variables = this.getOption().getVariables();
        String importtype = variables.get("importtype");
        // Any non-empty importtype counts as an import, whatever its value.
        boolean isImport = HRStringUtils.isNotEmpty(importtype);
        for (DynamicObject dy : dataEntities) {
            // Only an imported record that already says "1" keeps it. A non-import save that sends
            // "1" is reset to "0".
            if(isImport && ("1".equals(dy.getString("generatesource")))){
                dy.set("generatesource", "1");
            }else {
                dy.set("generatesource", "0");
            }
        }
        helper.save(dataEntities);
    }
}
