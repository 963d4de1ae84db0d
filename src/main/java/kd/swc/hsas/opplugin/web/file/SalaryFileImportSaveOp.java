/*
 * Save operation for imported salary files. It registers a network-control validator and an
 * import-specific validator. Before the transaction, it copies each row's calculation-style value
 * into paystatus so the saved record carries its salary calculation status.
 */
package kd.swc.hsas.opplugin.web.file;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.swc.hsas.opplugin.validator.salaryfile.SalaryFileImportSaveValidator;
import kd.swc.hsbp.opplugin.validator.SWCNetworkControlValidator;
import kd.swc.hsbp.opplugin.web.SWCDataBaseOp;

/**
 * 薪资档案导入保存操作插件
 * 
 */
public final class SalaryFileImportSaveOp extends SWCDataBaseOp {

    private static final Log LOGGER = LogFactory.getLog(SalaryFileImportSaveOp.class);

    @Override
    public void onAddValidators(AddValidatorsEventArgs args) {
        // Validators run in the order added, so the network-control check precedes the
        // import-specific one.
        args.addValidator(new SWCNetworkControlValidator());
        args.addValidator(new SalaryFileImportSaveValidator());
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        e.getValidExtDataEntities();
        DynamicObject[] dataEntities = e.getDataEntities();
        // A null or empty batch returns before any row is touched.
        if (null == dataEntities || dataEntities.length < 1) {
            return;
        }
        setCalcSalayStatus(dataEntities);
    }

    /**
     * 设置薪资核算状态
     * 
     * @param dataEntities 薪资档案数据
     */
    private void setCalcSalayStatus(DynamicObject[] dataEntities) {
        for (int i = 0; i < dataEntities.length; i++) {
            DynamicObject dynamicObject = dataEntities[i];
            // paystatus takes the string form of salarycalstyle on the row's referenced
            // salarycalcstyle. Any value already in paystatus is overwritten.
            dynamicObject.set("paystatus", dynamicObject.getString("salarycalcstyle.salarycalstyle"));
        }
    }

}
