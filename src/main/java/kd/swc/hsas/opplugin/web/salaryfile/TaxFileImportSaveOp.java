/*
 * Saves imported tax-file temporary rows. Rows that already carry a failure message are set aside,
 * and the others are pushed to the tax service through
 * SalaryTaxFileRelServiceHelper.pushTaxFilesToItc. Rows the push reports as failed join the
 * set-aside list. For the rows still successful, salary-file to tax-file relation records are
 * saved and passed to the helper's after-save handling. The operation's data entities are then
 * replaced by the failed rows only, so the rest of the operation works on those alone.
 */
package kd.swc.hsas.opplugin.web.salaryfile;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.swc.hsas.business.salaryfile.SalaryTaxFileRelServiceHelper;
import kd.swc.hsas.common.utils.BatchResult;
import kd.swc.hsas.opplugin.validator.salaryfile.TaxFileImportSaveValidator;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.util.SWCStringUtils;

import org.apache.commons.lang.exception.ExceptionUtils;

/**
 * Description: 个税档案批量导入保存
 *
 */
public final class TaxFileImportSaveOp extends AbstractOperationServicePlugIn {

    private static final Log LOGGER = LogFactory.getLog(TaxFileImportSaveOp.class);

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new TaxFileImportSaveValidator());
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        // When the "op" option variable is "validate", the operation is cancelled here, so nothing
        // is pushed or saved.
        if (StringUtils.equals(this.getOption().getVariableValue("op", ""), "validate")) {
            e.setCancel(true);
            return;
        }
        DynamicObject[] taxFileTemps = e.getDataEntities();
        List<DynamicObject> taxFileTmpList = new ArrayList<>(taxFileTemps.length);
        List<DynamicObject> successTaxFileList = new ArrayList<>(taxFileTemps.length);
        // 分离成功与失败的个税档案临时表对象
        for (DynamicObject taxFileTmp : taxFileTemps) {
            // A non-empty failmsg means the row failed earlier, so it is kept out of both the push
            // and the relation save.
            if (!SWCStringUtils.isEmpty(taxFileTmp.getString("failmsg"))) {
                taxFileTmpList.add(taxFileTmp);
            } else {
                successTaxFileList.add(taxFileTmp);
            }
        }
        this.pushTaxFiles(taxFileTmpList, successTaxFileList);
        LOGGER.info("个税推送数据保存结束");

        // With every row failed there is nothing to relate, so the relation save is skipped.
        if (!successTaxFileList.isEmpty()) {
            this.saveSalaryTaxFileRel(successTaxFileList);
        }
        LOGGER.info("保存个税与发薪关联关系结束");
        e.setDataEntities(taxFileTmpList.toArray(new DynamicObject[0]));
    }

    private void saveSalaryTaxFileRel(List<DynamicObject> successTaxFile) {
        SWCDataServiceHelper relDataServiceHelper = new SWCDataServiceHelper("hsas_salarytaxfilerel");
        Object[] pkIds = new Object[successTaxFile.size()];
        List<DynamicObject> relations = new ArrayList<>(successTaxFile.size());
        for (int i = 0; i < pkIds.length; i++) {
            DynamicObject taxEntity = successTaxFile.get(i);
            pkIds[i] = taxEntity.get("id");
            relations.add(this.convertTaxFileTempToRel(relDataServiceHelper, taxEntity));
        }
        // If the save throws, the handle is marked for rollback and the full stack trace is
        // rethrown as KDBizException. The handle is always closed in finally. So
        // afterSaveSalTaxFileRel runs only after a successful save.
        TXHandle txHandle = TX.required();
        try {
            relDataServiceHelper.save(relations.toArray(new DynamicObject[0]));
        } catch (Exception e) {
            LOGGER.error("Error occurs when relate salary and tax files", e);
            txHandle.markRollback();
            throw new KDBizException(ExceptionUtils.getFullStackTrace(e));
        } finally {
            txHandle.close();
        }
        SalaryTaxFileRelServiceHelper.afterSaveSalTaxFileRel(relations, null);
    }

    private DynamicObject convertTaxFileTempToRel(
        SWCDataServiceHelper relDataServiceHelper,
        DynamicObject taxEntity) {
        DynamicObject relEntity = relDataServiceHelper.generateEmptyDynamicObject();
        // Creator and modifier come from the temp row. Both timestamps are set to the current time
        // and the status to "C".
        relEntity.set("creator", taxEntity.get("creator"));
        relEntity.set("createtime", new Date());
        relEntity.set("modifier", taxEntity.get("modifier"));
        relEntity.set("modifytime", new Date());
        relEntity.set("status", "C");
        relEntity.set("salaryfile", taxEntity.get("salaryfile"));
        relEntity.set("taxfile", taxEntity.get("taxfile"));
        return relEntity;
    }

    private void pushTaxFiles(List<DynamicObject> taxFileTmpList, List<DynamicObject> successTaxFileList) {
        BatchResult<DynamicObject> batchResult = SalaryTaxFileRelServiceHelper.pushTaxFilesToItc(successTaxFileList, "1",
            "3");
        // A null batch result counts every pending row as failed. Otherwise only the rows in
        // failResult are taken out of the success list with List.remove and added to the failed
        // list. For example, with three pending rows and one reported failure, two stay
        // successful.
        if (batchResult != null) {
            List<DynamicObject> failResult = batchResult.getFailResult();
            if (!CollectionUtils.isEmpty(failResult)) {
                for (DynamicObject failDyn : failResult) {
                    successTaxFileList.remove(failDyn);
                    taxFileTmpList.add(failDyn);
                }
            }
        } else {
            taxFileTmpList.addAll(successTaxFileList);
            successTaxFileList.clear();
        }
    }
}
