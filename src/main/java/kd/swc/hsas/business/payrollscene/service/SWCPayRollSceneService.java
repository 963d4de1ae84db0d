/*
 * Payroll scenes: the post-calculation scheme (hsas_aftercaltype, with its calapprove and costallot
 * flags) that a calculation task's payroll scene (hsas_payrollscene.aftercaltype) names.
 */
package kd.swc.hsas.business.payrollscene.service;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

public class SWCPayRollSceneService {

    public static SWCPayRollSceneService createInstance() {
        return new SWCPayRollSceneService();
    }

    /**
     * 根据核算任务查询其核算场景的算后处理方案
     *
     * @return task id to its scheme, for each task whose scene names a stored scheme
     */
    public Map<Long, DynamicObject> queryAfterCalObjByTask(Set<Long> taskIds) {
        Map<Long, DynamicObject> result = new HashMap<>(16);
        SWCDataServiceHelper sceneHelper = new SWCDataServiceHelper("hsas_payrollscene");
        SWCDataServiceHelper schemeHelper = new SWCDataServiceHelper("hsas_aftercaltype");
        DynamicObject[] tasks = new SWCDataServiceHelper("hsas_calpayrolltask").query("id,payrollscene",
            new QFilter[] {new QFilter("id", "in", taskIds)});
        for (DynamicObject task : tasks) {
            DynamicObject scene = sceneHelper.loadSingle(task.getLong("payrollscene"));
            DynamicObject scheme = scene == null ? null : schemeHelper.loadSingle(scene.getLong("aftercaltype"));
            if (scheme != null) {
                result.put(task.getLong("id"), scheme);
            }
        }
        return result;
    }
}
