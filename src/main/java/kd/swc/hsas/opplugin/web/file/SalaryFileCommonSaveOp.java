/*
 * Saves salary files in three stages. Before validation it fills a missing expiry date, and a
 * validate-only request stops before the save. After a real save it pushes the saved files to the
 * on-hold calculation data. In onAddValidators bsled is defaulted and CommonSaveValidator is
 * added, beforeExecuteOperationTransaction may cancel, and afterExecuteOperationTransaction
 * collects each file's boid and hands the list to OnHoldBillHelper.
 */
package kd.swc.hsas.opplugin.web.file;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.sdk.hr.hbp.business.helper.history.HisModelServiceHelper;
import kd.swc.hsas.business.onhold.helper.OnHoldBillHelper;
import kd.swc.hsas.opplugin.validator.salaryfile.CommonSaveValidator;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.opplugin.web.SWCDataBaseOp;

/**
 * 薪资档案保存
 *
 */
public final class SalaryFileCommonSaveOp extends SWCDataBaseOp {

    private static final Log logger = LogFactory.getLog(SalaryFileCommonSaveOp.class);

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        // bsled is filled on the entities when the validators are registered, so
        // CommonSaveValidator sees a date even when the user left the expiry date blank.
        beforeExecuteValidator(e);
        e.addValidator(new CommonSaveValidator());
    }

    private static void beforeExecuteValidator(AddValidatorsEventArgs e) {

        // 头上的失效日期为空时，取系统最大失效日期
        for (DynamicObject dataEntity : e.getDataEntities()) {
            if (dataEntity.getDate("bsled") == null) {
                dataEntity.set("bsled", HisModelServiceHelper.getSysMaxEffEndDate());
            }
        }
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        // When the caller passes the op variable with the value validate, the operation is
        // cancelled at this point, so validation runs but nothing is saved.
        String validate = operateOption.getVariables().get("op");
        if (SWCStringUtils.equals("validate", validate)) {
            e.setCancel(true);
        }
    }

    /**
     * 同步保存后数据到待定数据核算单
     */
    @Override
    public void afterExecuteOperationTransaction(final AfterOperationArgs e) {
        long startTime = System.currentTimeMillis();
        DynamicObject[] dataEntities = e.getDataEntities();
        // Each file contributes its boid, so two files with boids 11 and 12 lead to one update
        // call with [11, 12].
        List<Long> salaryFileBoids = new ArrayList<>(dataEntities.length);
        for (DynamicObject dataEntity : dataEntities) {
            long salaryFileBoid = dataEntity.getLong("boid");
            salaryFileBoids.add(salaryFileBoid);
        }
        OnHoldBillHelper.updateOnHoldDataBySalaryFileBoId(salaryFileBoids);
        // Logs the elapsed milliseconds and the number of entities handled.
        logger.info("SWC_HSAS_SALARYFILE, SalaryFileCommonSaveOp.afterExecuteOperationTransaction, cost time = {}, size = {}", System.currentTimeMillis() - startTime,
                dataEntities == null ? 0 : dataEntities.length);
    }
}
