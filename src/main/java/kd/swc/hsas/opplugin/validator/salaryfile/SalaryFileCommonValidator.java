/*
 * Runs two batch checks on salary files: that the linked employee is not marked deleted, and that
 * the linked employment relation still passes the validity filter. validate gathers both id lists
 * in entity order. Each check makes one query and then walks the entities again, so the whole
 * batch costs two queries whatever its size.
 */
package kd.swc.hsas.opplugin.validator.salaryfile;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.employee.EmployeeHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * 档案通用校验器
 */
public class SalaryFileCommonValidator extends AbstractValidator {
    private static final Log LOGGER = LogFactory.getLog(SalaryFileCommonValidator.class);
    @Override
    public void validate() {
        long startTime = System.currentTimeMillis();
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        ArrayList<Long> employeeIdList = new ArrayList<>();
        List<Long> empposorgrelIdList = new ArrayList<>(dataEntities.length);
        for (ExtendedDataEntity dataEntity : dataEntities) {
            employeeIdList.add(dataEntity.getDataEntity().getLong("employee.id"));
            empposorgrelIdList.add(dataEntity.getDataEntity().getLong("empposorgrel.id"));
        }
        // Both checks run on every entity, so one file can get both an ordinary error and a fatal
        // error.
        validateEmployeeHr(dataEntities, employeeIdList);
        validateEmpPosOrg(dataEntities, empposorgrelIdList);
        LOGGER.info("SWC_HSAS_SALARYFILE, SalaryFileCommonValidator.validate, cost time = {}, size = {}",
                System.currentTimeMillis() - startTime, dataEntities == null ? 0 : dataEntities.length);

    }

    private void validateEmployeeHr(ExtendedDataEntity[] dataEntities, List<Long> employeeIdList) {
        SWCDataServiceHelper employeeHelper = new SWCDataServiceHelper("hsbs_employee");
        QFilter idFilter = new QFilter("id", "in", employeeIdList);
        // Only employees found with isdeleted "1" count as revoked. An employee id with no
        // matching record is not flagged by this check.
        idFilter.and("isdeleted", "=", "1");
        DynamicObject[] employeeObjs = employeeHelper.query(new QFilter[]{idFilter});
        Set<Long> abandonEmployeeIds = Arrays.stream(employeeObjs).map(dy -> dy.getLong("id")).collect(Collectors.toSet());

        String msg = ResManager.loadKDString("{0}（{1}）：入职已被撤销，不允许{2}档案。",
                "SalaryFileCommonValidator_0", "swc-hsas-opplugin", new Object[0]);
        String opName = getOperationName();
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject fileDy = dataEntity.getDataEntity();
            Long personId = fileDy.getLong("employee.id");
            if (abandonEmployeeIds.contains(personId)) {
                // The placeholders {0}, {1} and {2} take the employee name, the employee number
                // and the current operation's name.
                this.addErrorMessage(dataEntity, MessageFormat.format(msg, fileDy.getString("employee.name"),
                        fileDy.getString("employee.empnumber"), opName));
            }
        }
    }

    private void validateEmpPosOrg(ExtendedDataEntity[] dataEntities, List<Long> empposorgrelIdList) {
        SWCDataServiceHelper empPosOrgRelHr = new SWCDataServiceHelper("hsbs_empposorgrel");
        QFilter depEmpIdFilter = new QFilter("id", "in", empposorgrelIdList);
        // Validity is decided wholly by EmployeeHelper's filter. A relation id is accepted only if
        // the query returns it under both filters.
        QFilter validateFilter = EmployeeHelper.getEmpposValidateFilter();
        DynamicObject[] empPosOrgs = empPosOrgRelHr.query("id", new QFilter[]{depEmpIdFilter, validateFilter});
        List<Long> empIds = Arrays.stream(empPosOrgs).map(dy -> dy.getLong("id")).collect(Collectors.toList());

        String msg = ResManager.loadKDString("档案关联任职已废弃，请调整。", "SalaryFileCommonValidator_1", "swc-hsas-opplugin", new Object[0]);
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject salaryFile = dataEntity.getDataEntity();
            // This is a test for absence: a relation that is missing or filtered out both end in a
            // fatal error, unlike the non-fatal employee check.
            if (!empIds.contains(salaryFile.getLong("empposorgrel.id"))) {
                this.addFatalErrorMessage(dataEntity, msg);
            }
        }
    }
}
