/*
 * Verifies person certificates for every salary file in the operation with one batch call to
 * PersonCertCommonHelper.verifyCert. Each file whose employee's global person id is in the
 * returned fail set gets a fatal error. When the helper's "msg" map says so, a warning text is
 * passed on through the option variable "showWarningTip", and the elapsed time is logged.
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

public class PersonCertValidator extends SWCDataBaseValidator {
    private static final Log LOGGER =  LogFactory.getLog(PersonCertValidator.class);

    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = this.getDataEntities();

        // A null or empty batch skips both verification and timing.
        if (dataEntities != null && dataEntities.length != 0) {
            long startTime = System.currentTimeMillis();
            validateSalaryFileImportCert(dataEntities);
            LOGGER.info("SWC_HSAS_SALARYFILE, PersonCertValidator.validate, cost time = {}, size = {}",
                    System.currentTimeMillis() - startTime, dataEntities == null ? 0 : dataEntities.length);
        }
    }

    private void validateSalaryFileImportCert(ExtendedDataEntity[] dataEntities) {

        List<DynamicObject> files = new ArrayList<>(dataEntities.length);
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject data = dataEntity.getDataEntity();
            files.add(data);
        }
        Map<String,Object> veryfiResult = PersonCertCommonHelper.verifyCert(files);
        Set<Long> failList = (Set<Long>)veryfiResult.get("failList");
        String message = (String)veryfiResult.get("message");
        for (ExtendedDataEntity dataEntity : dataEntities) {
            Long pid = dataEntity.getDataEntity().getLong("employee.globalperson.id");
            // Matching is by global person id, so every file of a failing person is rejected, and
            // all of them share the single returned message.
            if(failList.contains(pid)){
                LOGGER.info("[cert]:validateSalaryfileImportCert cert fail,pid={}",pid);
                this.addFatalErrorMessage(dataEntity,message);
            }
        }
        Map<String, String> checkCountMap = (Map<String, String>) veryfiResult.get("msg");
        String showMessageType = checkCountMap.get("showMessageType");
        // The flag must be exactly the string "true"; otherwise the option variable is not set.
        if("true".equals(checkCountMap.get("showMessage"))){
            this.getOption().setVariableValue("showWarningTip", checkCountMap.get("message"));
        }
    }
}
