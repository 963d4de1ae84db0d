/*
 * After hsas_temporarydata rows are deleted, recalculates the status of each import task they
 * belonged to through ImportTaskUtils, once per distinct task. TemporaryDataValidator is
 * registered to check the rows before the deletion goes ahead.
 */
package kd.swc.hsas.opplugin.web.inporttask;

import java.util.Arrays;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.swc.hsas.business.importtaskguide.utils.ImportTaskUtils;
import kd.swc.hsas.opplugin.validator.importtask.TemporaryDataValidator;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.opplugin.web.SWCCoreBaseBillOp;

public final class TemporaryDataDeleteOp extends SWCCoreBaseBillOp {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        e.getFieldKeys().add("datastatus");
        // importtask.id must be loaded here because the end-of-transaction step reads it from each
        // deleted row.
        e.getFieldKeys().add("importtask.id");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new TemporaryDataValidator());
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
        String operationKey = e.getOperationKey();
        if(SWCStringUtils.equals("delete", operationKey)) {
            DynamicObject[] temporaryDatas = e.getDataEntities();
            // Collecting into a Set means a task referenced by many deleted rows is updated only
            // once; for example, five rows from two tasks give two calls.
            Set<Long> importTaskIdSet = Arrays.stream(temporaryDatas).map(temporaryData -> temporaryData.getLong("importtask.id")).collect (Collectors.toSet());
            for(Long importTaskId:importTaskIdSet){
                ImportTaskUtils.updateImportTaskStatus(importTaskId);
            }
        }
    }
}
