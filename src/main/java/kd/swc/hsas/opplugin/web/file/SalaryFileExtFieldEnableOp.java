/*
 * Enables salary file extension fields by writing "1" into enable on every selected row and saving
 * the rows during the operation transaction. onPreparePropertys loads enable so the field exists
 * on the entities before it is written.
 */
package kd.swc.hsas.opplugin.web.file;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * 薪资档案扩展字段-启用
 *
 */
public final class SalaryFileExtFieldEnableOp extends AbstractOperationServicePlugIn {
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs args) {
        List<String> fieldKeys = args.getFieldKeys();
        fieldKeys.add("enable");
    }

    
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        
        DynamicObject[] selectedRows = e.getDataEntities();
        // A null or empty selection returns early, so selectedRows[0] below is never read from an
        // empty array.
        if (ArrayUtils.isEmpty(selectedRows)) {
            return;
        }
        for (DynamicObject dataEntity : selectedRows) {
            dataEntity.set("enable", "1");
        }
        // The save helper is built from the first row's entity type name, so every row in the
        // batch is saved as that entity.
        SWCDataServiceHelper helper = new SWCDataServiceHelper(selectedRows[0].getDataEntityType().getName());
        helper.save(selectedRows);
    }
    
}
