/*
 * Checks of a payroll calculation task (hsas_calpayrolltask) when it is saved: its tax period, the
 * version of its calculation rule, the base data it refers to, and the attendance period that its
 * payroll scene takes from the periods before the task's.
 */
package kd.swc.hsas.business.payrolltask.service;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

public class PayRollTaskService {
    private static final String PROJECT = "swc-hsas-business";

    public static PayRollTaskService createInstance() {
        return new PayRollTaskService();
    }

    /**
     * Field path → the message when the task's value for it can't be saved; "partmodify" → the
     * message when the calculation rule has no version for the task's end date.
     */
    public static Map<String, String> getFieldErrMsgWhenSaveMap(boolean isModify) {
        String suffix = isModify ? "，请重新选择后再修改。" : "，请重新选择后再保存。";
        Map<String, String> map = new HashMap<>(8);
        map.put("payrollgroup.id", ResManager.loadKDString("薪资核算组已禁用", "PayRollTaskService_0", PROJECT) + suffix);
        map.put("payrollgroupv.id", ResManager.loadKDString("薪资核算组版本已禁用", "PayRollTaskService_1", PROJECT) + suffix);
        map.put("payrollscene.id", ResManager.loadKDString("薪资核算场景已禁用", "PayRollTaskService_2", PROJECT) + suffix);
        map.put("calrule.id", ResManager.loadKDString("计算规则已禁用", "PayRollTaskService_3", PROJECT) + suffix);
        map.put("periodtype.id", ResManager.loadKDString("期间类型已禁用", "PayRollTaskService_4", PROJECT) + suffix);
        map.put("callistrule.id", ResManager.loadKDString("核算名单规则已禁用", "PayRollTaskService_5", PROJECT) + suffix);
        map.put("partmodify", ResManager.loadKDString("计算规则在核算任务的结束日期无生效版本", "PayRollTaskService_6", PROJECT) + suffix);
        return map;
    }

    /** An empty text when the tax period is whole, else the message. */
    public String validateTaxDate(Date taxStartDate, Date taxEndDate) {
        if (taxEndDate.before(taxStartDate)) {
            return ResManager.loadKDString("“税款所属期”的结束日期不能早于开始日期。", "PayRollTaskService_7", PROJECT);
        }
        return "";
    }

    /** Whether the task's calculation rule version (calrulev) isn't in force on the date. */
    public boolean verifyCalRuleV(DynamicObject task, Date date) {
        DynamicObject ruleVersion = task.getDynamicObject("calrulev");
        if (ruleVersion == null || date == null) {
            return ruleVersion == null;
        }
        Date bsed = ruleVersion.getDate("bsed");
        Date bsled = ruleVersion.getDate("bsled");
        return bsed != null && bsed.after(date) || bsled != null && bsled.before(date);
    }

    /**
     * The first of the fields (paths "ref.id", in their order) whose referenced data is disabled:
     * its path under "SaveErrorField" and its name under "isSaveErrorMark"; empty when none is.
     */
    public Map<String, String> checkFieldsBeforeSaveDataAndGetErrMap(DynamicObject task, List<String> fieldList) {
        Map<String, String> errMap = new HashMap<>(2);
        for (String field : fieldList) {
            String name = field.endsWith(".id") ? field.substring(0, field.length() - 3) : field;
            DynamicObject ref = task.getDynamicObject(name);
            if (ref != null && "0".equals(ref.getString("enable"))) {
                errMap.put("SaveErrorField", field);
                errMap.put("isSaveErrorMark", name);
                break;
            }
        }
        return errMap;
    }

    /**
     * The period before the task's period, or the one before that, of the period type, that has
     * both dates: the attendance dates of the task come from it. Null when neither has.
     */
    public DynamicObject getAttDateRange(DynamicObject payrollSceneV, DynamicObject period, DynamicObject periodType) {
        if (period == null || period.getDate("startdate") == null) {
            return null;
        }
        QFilter filter = new QFilter("startdate", "<", period.getDate("startdate"));
        if (periodType != null) {
            filter.and("periodtype.id", "=", periodType.getPkValue());
        }
        DynamicObject[] earlier = new SWCDataServiceHelper(period.getDataEntityType().getName())
            .query("id,startdate,enddate", new QFilter[] {filter}, "startdate desc");
        for (int i = 0; i < earlier.length && i < 2; i++) {
            if (earlier[i].getDate("startdate") != null && earlier[i].getDate("enddate") != null) {
                return earlier[i];
            }
        }
        return null;
    }
}
