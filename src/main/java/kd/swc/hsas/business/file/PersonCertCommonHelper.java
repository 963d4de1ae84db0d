/*
 * Checks certificates for the natural persons behind salary files, and rebuilds the per-employee
 * tax certificate records. verifyCert reports the persons without any certificate, together with a
 * count message. calPersonCertByEmployeeId first deletes the employees' records. It then picks one
 * non-abandoned file per employee and one certificate per person, and saves a fresh record for
 * each employee who has such a file.
 */
package kd.swc.hsas.business.file;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * 人员证件：校验档案人员的证件，计算人员的个税证件信息（hsas_personcert）
 */
public final class PersonCertCommonHelper {
    /**
     * 校验档案人员（自然人）是否有证件。返回 failList（无证件的自然人id）、message 和 msg（提示设置）。
     */
    public static Map<String, Object> verifyCert(List<DynamicObject> files) {
        // Several files of the same person collapse to one id, so that person is counted once.
        Set<Long> personIds = files.stream().map(file -> file.getLong("employee.globalperson.id")).collect(Collectors.toSet());
        DynamicObject[] certs = new SWCDataServiceHelper("hrpi_percre")
            .query("person", new QFilter("person.id", "in", personIds).toArray());
        Set<Long> certPersonIds = Arrays.stream(certs).map(cert -> cert.getLong("person.id")).collect(Collectors.toSet());
        Set<Long> failList = new HashSet<>(personIds);
        // The fail list holds the persons minus those with any certificate. Example: persons
        // {1,2,3} with certificates for 1 and 3 give {2}, showMessage "true" and a count of 1.
        failList.removeAll(certPersonIds);
        Map<String, Object> result = new HashMap<>(4);
        result.put("failList", failList);
        result.put("message", ResManager.loadKDString("人员没有证件信息，请先维护证件。", "PersonCertCommonHelper_0", "swc-hsas-business"));
        Map<String, String> msg = new HashMap<>(4);
        msg.put("showMessage", String.valueOf(!failList.isEmpty()));
        msg.put("message", ResManager.loadKDString("{0}人没有证件信息。", "PersonCertCommonHelper_1", "swc-hsas-business", failList.size()));
        result.put("msg", msg);
        return result;
    }

    /**
     * 按员工重新计算个税证件信息：员工有未废弃的档案时，记录其自然人的证件；否则删除。
     */
    public static void calPersonCertByEmployeeId(List<Long> employeeIds) {
        Set<Long> employeeIdSet = new LinkedHashSet<>(employeeIds);
        SWCDataServiceHelper personCertHelper = new SWCDataServiceHelper("hsas_personcert");
        // Deleting first means that employees without a non-abandoned file end up with no record.
        // All the others are recreated below.
        personCertHelper.deleteByFilter(new QFilter("employee.id", "in", employeeIdSet).toArray());
        // 每个员工的第一份未废弃档案，及每个自然人的第一个证件
        Map<Long, DynamicObject> fileMap = new HashMap<>(employeeIdSet.size());
        QFilter fileFilter = new QFilter("employee.id", "in", employeeIdSet).and("status", "!=", "E");
        for (DynamicObject file : new SWCDataServiceHelper("hsas_salaryfile").query("employee", fileFilter.toArray())) {
            // putIfAbsent keeps the first file the query returns. The query sets no order, so
            // which file wins follows the store's order; certificates below behave the same way.
            fileMap.putIfAbsent(file.getLong("employee.id"), file);
        }
        Set<Long> personIds = fileMap.values().stream().map(file -> file.getLong("employee.globalperson.id")).collect(Collectors.toSet());
        Map<Long, DynamicObject> certMap = new HashMap<>(personIds.size());
        for (DynamicObject cert : new SWCDataServiceHelper("hrpi_percre").query("id,number,person",
            new QFilter("person.id", "in", personIds).toArray())) {
            certMap.putIfAbsent(cert.getLong("person.id"), cert);
        }
        for (Long employeeId : employeeIdSet) {
            DynamicObject file = fileMap.get(employeeId);
            if (file == null) {
                continue;
            }
            DynamicObject cert = certMap.get(file.getLong("employee.globalperson.id"));
            DynamicObject personCert = personCertHelper.generateEmptyDynamicObject();
            personCert.set("employee", file.getDynamicObject("employee"));
            personCert.set("percre", cert);
            // A person without a certificate still gets a record, with an empty certificate and
            // number.
            personCert.set("certnumber", cert == null ? null : cert.getString("number"));
            // Each record is saved on its own, which is one save per employee with a file.
            personCertHelper.saveOne(personCert);
        }
    }
}
