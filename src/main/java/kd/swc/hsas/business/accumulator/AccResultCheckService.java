/*
 * Checks on accumulator results: the accumulation details (hsas_accdetail) that payroll
 * calculation has written for a result.
 */
package kd.swc.hsas.business.accumulator;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

public class AccResultCheckService {
    /** Result id → its detail rows; a result without details has no key. */
    public Map<Long, List<DynamicObject>> getAccDetailMapByAccResultId(Set<Long> accResultIdSet) {
        if (accResultIdSet == null || accResultIdSet.isEmpty()) {
            return new HashMap<>(0);
        }
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_accdetail");
        return helper.queryOriginalCollection("id,accresult.id", new QFilter[] {new QFilter("accresult.id", "in", accResultIdSet)})
            .stream().collect(Collectors.groupingBy(obj -> obj.getLong("accresult.id")));
    }
}
