/*
 * On salary-file import save, verifies person certificates with one batch call, but only for files
 * whose status is "C". Each entity whose employee global person id is in the returned fail set
 * gets a fatal error. Any exception during verification fails the whole batch with the exception's
 * message.
 */
package kd.swc.hsas.opplugin.validator.salaryfile;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.swc.hsas.business.file.PersonCertCommonHelper;
import kd.swc.hsbp.opplugin.validator.SWCDataBaseValidator;

/**
 * 档案导入保存时的人员证件校验
 */
public class SalaryFileImportSaveValidator extends SWCDataBaseValidator {

    private static final Log LOGGER = LogFactory.getLog(SalaryFileImportSaveValidator.class);

    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = this.getDataEntities();

        if (dataEntities != null && dataEntities.length != 0) {
            validateSalaryFileImportCert(dataEntities);
        }
    }

    private void validateSalaryFileImportCert(ExtendedDataEntity[] dataEntities) {

        // 需要校验证件的档案对象
        List<DynamicObject> files = new ArrayList<>(dataEntities.length);
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject data = dataEntity.getDataEntity();
            // 状态为C的档案才校验
            if ("C".equals(data.getString("status"))) {
                files.add(data);
            }
        }
        // If no file has status "C", the helper is never called.
        if (files.isEmpty()) {
            return;
        }

        try {
            Map<String, Object> veryfiResult = PersonCertCommonHelper.verifyCert(files);
            Set<Long> failList = (Set<Long>) veryfiResult.get("failList");
            String message = (String) veryfiResult.get("message");
            for (ExtendedDataEntity dataEntity : dataEntities) {
                Long pid = dataEntity.getDataEntity().getLong("employee.globalperson.id");
                // The loop covers all entities, not just status "C" ones. A non-"C" file of a
                // person who failed through another "C" file is flagged as well.
                if (failList.contains(pid)) {
                    LOGGER.info("[cert]:validateSalaryfileImportCert cert fail,pid={}", pid);
                    this.addFatalErrorMessage(dataEntity, message);
                }
            }
        } catch (Exception ex) {
            String message = ex.getMessage();
            for (ExtendedDataEntity dataEntity : dataEntities) {
                this.addFatalErrorMessage(dataEntity, message);
            }
        }
    }
}
