/*
 * Checks imported tax file rows against the salary file each one names. The salary file must load
 * and must not be in status "E". No hsas_salarytaxfilerel row in status "C" may already link that
 * salary file. Each row costs up to two lookups: one load and one existence query.
 */
package kd.swc.hsas.opplugin.validator.salaryfile;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.opplugin.validator.SWCDataBaseValidator;

/**
 * 个税档案导入保存校验：薪资档案必须存在且未废弃，且尚未关联个税档案
 */
public class TaxFileImportSaveValidator extends SWCDataBaseValidator {

    @Override
    public void validate() {
        SWCDataServiceHelper fileHelper = new SWCDataServiceHelper("hsas_salaryfile");
        SWCDataServiceHelper relHelper = new SWCDataServiceHelper("hsas_salarytaxfilerel");
        for (ExtendedDataEntity extendedDataEntity : getDataEntities()) {
            DynamicObject taxFileTemp = extendedDataEntity.getDataEntity();
            long salaryFileId = taxFileTemp.getLong("salaryfile.id");
            // An id of 0 means no salary file was given. It is treated like a file that fails to
            // load, and no query is made.
            DynamicObject salaryFile = salaryFileId == 0L ? null : fileHelper.loadSingle(salaryFileId);
            if (salaryFile == null || "E".equals(salaryFile.getString("status"))) {
                addErrorMessage(extendedDataEntity, ResManager.loadKDString("薪资档案不存在或已废弃。", "TaxFileImportSaveValidator_0", "swc-hsas-opplugin"));
            } else if (relHelper.isExists(new QFilter("salaryfile.id", "=", salaryFileId).and("status", "=", "C").toArray())) {
                addErrorMessage(extendedDataEntity, ResManager.loadKDString("薪资档案（{0}）已关联个税档案。", "TaxFileImportSaveValidator_1",
                    "swc-hsas-opplugin", salaryFile.getString("number")));
            }
        }
    }
}
