/*
 * Finishes the historical-effect save of salary files. It first clears the statusCancel option and
 * delegates to the parent's end-of-transaction handling. It then recalculates the certificate
 * information of the rows' employees, either when hsas_salaryfile is not configured to need audit
 * or when the status option is "C". It logs the elapsed time.
 */
package kd.swc.hsas.opplugin.web.file;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.business.util.HRBaseDataConfigUtil;
import kd.swc.hsas.business.file.PersonCertCommonHelper;
import kd.swc.hsbp.opplugin.web.SWCNewTimeHisBaseDataBlockSaveOp;

public final class SalaryFileHisEffectSaveOp extends SWCNewTimeHisBaseDataBlockSaveOp {
    private static  Log log = LogFactory.getLog(SalaryFileHisEffectSaveOp.class);
    @Override
    public void endOperationTransaction(EndOperationTransactionArgs args) {
        DynamicObject[] selectedRows = args.getDataEntities();
        if(ArrayUtils.isEmpty(selectedRows)){
            return;
        }
        // The timer starts after the empty check, so an empty batch returns without logging.
        long startTime = System.currentTimeMillis();
        // 删除变量。
        this.getOption().removeVariable("statusCancel");
        // statusCancel is removed before the parent step runs, so the parent never sees that
        // variable from this operation.
        super.endOperationTransaction(args);
        boolean needAudit = HRBaseDataConfigUtil.getAudit("hsas_salaryfile");
        String statusParam = this.getOption().getVariableValue("status", null);
        // For example, with audit required and no status option, the certificate recalculation is
        // skipped. With audit not required, it always runs.
        if(!needAudit || (statusParam != null && "C".equals(statusParam))){
            // 计算人员证件信息
            List<Long> pIds = Arrays.stream(selectedRows).map(dy -> dy.getLong("employee.id")).collect(Collectors.toList());
            // Employee ids are not de-duplicated, so two rows for the same employee pass that id
            // twice.
            PersonCertCommonHelper.calPersonCertByEmployeeId(pIds);
        }
        
        // The logged size comes from the inherited dataEntities field, not from selectedRows, and
        // is 0 when that field is null.
        log.info("SWC_HSAS_SALARYFILE, SalaryFileHisEffectSaveOp.endOperationTransaction, cost time = {}, size = {}", System.currentTimeMillis() - startTime, dataEntities==null?0:dataEntities.length);
    }


}
