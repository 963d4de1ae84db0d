/*
 * Payroll scenes: the post-calculation scheme (hsas_aftercaltype, with its calapprove and costallot
 * flags) that a calculation task's payroll scene (hsas_payrollscene.aftercaltype) names, and the
 * check that the base data a scene chooses is audited and enabled.
 */
package kd.swc.hsas.business.payrollscene.service;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

public class SWCPayRollSceneService {
    /** The base data fields of a scene that are checked, each with its name. */
    public static final String[][] CHECKED_FIELDS = {{"periodtype", "期间类型"}, {"calrule", "计算规则"},
        {"callistview", "核算名单显示方案"}, {"releasesalaryslip", "发放工资条配置"}, {"salaryslipview", "工资条展示方案"}};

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

    /** The fields of the scene whose chosen base data isn't audited ("C") or is disabled. */
    public List<String> checkFieldsAuditAndEnable(DynamicObject payrollScene) {
        List<String> errFields = new ArrayList<>(CHECKED_FIELDS.length);
        for (String[] field : CHECKED_FIELDS) {
            DynamicObject ref = payrollScene.getDynamicObject(field[0]);
            if (ref == null) {
                continue;
            }
            String status = ref.getString("status");
            if (status != null && !"C".equals(status) || "0".equals(ref.getString("enable"))) {
                errFields.add(field[0]);
            }
        }
        return errFields;
    }
}
