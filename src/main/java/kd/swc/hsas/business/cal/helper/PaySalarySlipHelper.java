/*
 * Salary slips of calculation tasks: when each task releases them.
 */
package kd.swc.hsas.business.cal.helper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.swc.hsas.common.enums.ReleaseSalarySlipEnum;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

public class PaySalarySlipHelper {

    /**
     * 批量查询核算任务发放工资条的设置；未设置的任务不在结果中
     */
    public static Map<Long, ReleaseSalarySlipEnum> getReleaseSalarySlip(List<Long> calTaskIds) {
        // Keyed by task id; ids the query does not find are absent, the same as tasks whose code
        // the enum lookup turns into null, so callers read a missing key as no setting.
        Map<Long, ReleaseSalarySlipEnum> result = new HashMap<>(16);
        for (DynamicObject task : new SWCDataServiceHelper("hsas_calpayrolltask").queryOriginalCollection("id,releasesalaryslip",
            new QFilter[] {new QFilter("id", "in", calTaskIds)})) {
            // The stored code is read as a string and matched through the enum; a null result
            // skips the task.
            ReleaseSalarySlipEnum setting = ReleaseSalarySlipEnum.getByCode(task.getString("releasesalaryslip"));
            if (setting != null) {
                result.put(task.getLong("id"), setting);
            }
        }
        return result;
    }
}
