/*
 * The mutex between payroll calculation and the maintenance of accumulator results, by global
 * person: a person that one business holds has a row in hsas_calmutex (globalperson, employee,
 * salaryfile, mutextype), and no other business may take the person until the row is released.
 */
package kd.swc.hsas.business.accumulator;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

public final class AccCalMutexUtils {
    private static final String MUTEX_ENTITY = "hsas_calmutex";

    /**
     * Puts a message into errorDataMap for each person of personIndexMap (global person id →
     * employee and salary file ids) that is held already, by a calculation or another business.
     */
    public static void checkPersonHrIsCalingAndAddMutexData(Map<Long, Map<String, Long>> personIndexMap,
        Map<Long, String> errorDataMap) {
        if (personIndexMap.isEmpty()) {
            return;
        }
        String msg = ResManager.loadKDString("该人员正在进行薪资核算或其他互斥业务，请稍后再试。", "AccCalMutexUtils_0",
            "swc-hsas-business");
        QFilter filter = new QFilter("globalperson", "in", personIndexMap.keySet());
        for (DynamicObject mutex : new SWCDataServiceHelper(MUTEX_ENTITY).queryOriginalCollection("globalperson",
            new QFilter[] {filter})) {
            errorDataMap.put(mutex.getLong("globalperson"), msg);
        }
    }

    /** Takes every person of personIndexMap that has no message in errorDataMap for the business mutexType. */
    public static void addSalaryCalMutexData(Map<Long, Map<String, Long>> personIndexMap, Map<Long, String> errorDataMap,
        String mutexType) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper(MUTEX_ENTITY);
        List<DynamicObject> mutexList = new ArrayList<>(personIndexMap.size());
        for (Map.Entry<Long, Map<String, Long>> entry : personIndexMap.entrySet()) {
            if (errorDataMap.containsKey(entry.getKey())) {
                continue;
            }
            DynamicObject mutex = helper.generateEmptyDynamicObject();
            mutex.set("globalperson", entry.getKey());
            mutex.set("employee", entry.getValue().get("employee"));
            mutex.set("salaryfile", entry.getValue().get("salaryfile"));
            mutex.set("mutextype", mutexType);
            mutexList.add(mutex);
        }
        helper.save(mutexList.toArray(new DynamicObject[0]));
    }

    /** Releases the persons that the business mutexType holds. */
    public static void releaseSalaryCalMutexData(Set<Long> globalPersonIdSet, String mutexType) {
        if (globalPersonIdSet == null || globalPersonIdSet.isEmpty()) {
            return;
        }
        QFilter filter = new QFilter("globalperson", "in", globalPersonIdSet);
        filter.and("mutextype", "=", mutexType);
        new SWCDataServiceHelper(MUTEX_ENTITY).deleteByFilter(new QFilter[] {filter});
    }
}
