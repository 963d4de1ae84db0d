/*
 * Checks salary files before they are deleted or discarded. A file already in status "E" gets one
 * message and nothing more. Any other file is blocked when some hsas_calperson row points at it.
 * The existence query runs once for each file that passes the first check.
 */
package kd.swc.hsas.opplugin.validator.salaryfile;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.opplugin.validator.SWCDataBaseValidator;

/**
 * 薪资档案删除/废除校验：已废弃的档案不能再废除；已参与核算的档案不能删除或废除
 */
public class SalaryFileDelValidator extends SWCDataBaseValidator {

    @Override
    public void validate() {
        SWCDataServiceHelper calPersonHelper = new SWCDataServiceHelper("hsas_calperson");
        for (ExtendedDataEntity extendedDataEntity : getDataEntities()) {
            DynamicObject file = extendedDataEntity.getDataEntity();
            if ("E".equals(file.getString("status"))) {
                addErrorMessage(extendedDataEntity, ResManager.loadKDString("档案（{0}）已废弃。", "SalaryFileDelValidator_0",
                    "swc-hsas-opplugin", file.getString("number")));
                // Skipping the query here means an abandoned file never gets both messages.
                continue;
            }
            // Matching on either the id or the boid catches a calperson row that refers to this
            // version or to the file's boid.
            QFilter filter = new QFilter("salaryfile.id", "in", new Object[] {file.getLong("id"), file.getLong("boid")});
            if (calPersonHelper.isExists(filter.toArray())) {
                addErrorMessage(extendedDataEntity, ResManager.loadKDString("档案（{0}）已参与核算，不能删除或废除。",
                    "SalaryFileDelValidator_1", "swc-hsas-opplugin", file.getString("number")));
            }
        }
    }
}
