/*
 * Stand-in for the payroll SDK's service helper: salary slip recovery is recorded in the store
 * (host_servicecall) and answers per calculation person from the store: a stored person of the
 * task is recovered, any other fails.
 */
package kd.sdk.swc.hsas.business.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.swc.hsbp.common.util.SWCMServiceUtils;

public final class HSASPayrollServiceHelper {
    @SuppressWarnings("unchecked")
    public static Map<String, Object> recoverSalarySlipForSync(Map<String, Object> param) {
        SWCMServiceUtils.invokeSWCService("hsas", "HSASPayrollService", "recoverSalarySlipForSync", new Object[] {param});
        long calTaskId = ((Number) param.get("calTaskId")).longValue();
        List<Map<String, Object>> data = new ArrayList<>(16);
        for (Long calPersonId : (List<Long>) param.get("calPersonIdList")) {
            DynamicObject calPerson = Store.load("hsas_calperson", calPersonId);
            boolean found = calPerson != null && calPerson.getLong("caltask.id") == calTaskId;
            Map<String, Object> item = new HashMap<>(4);
            item.put("calPersonId", calPersonId);
            item.put("success", found);
            if (!found) {
                item.put("message", "核算人员不存在或不属于该核算任务。");
            }
            data.add(item);
        }
        Map<String, Object> result = new HashMap<>(4);
        result.put("success", Boolean.TRUE);
        result.put("data", data);
        return result;
    }
}
