/*
 * Stand-in for the payroll base library's calls to other applications' services: the business
 * data code service makes codes from the prefix and a sequence kept in the store; the tax source
 * data status update answers from its request; the calculation person service (hscs) fills a
 * task's person list from its payroll group's salary files and notes where the two differ; every
 * other call is recorded in the store (host_servicecall) and answers nothing.
 */
package kd.swc.hsbp.common.util;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSON;

import host.PerBankCardService;
import host.Query;
import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;

public final class SWCMServiceUtils {
    public static Object invokeSWCService(String appId, String serviceName, String methodName, Object[] params) {
        switch (serviceName + "." + methodName) {
            case "IHSBSBizDataCodeService.getBizDataCodes":
                return nextCodes(String.valueOf(params[0]), ((Number) params[1]).intValue());
            case "ICalPersonService.getCalRefreshList":
                refreshCalPersons(Store.toId(params[0]));
                return null;
            case "ICalPersonService.compareCurrentPeriodDiff":
                compareDiff(Store.toId(params[0]), String.valueOf(params[1]));
                return null;
            case "IHSBSPerBankCardService.addPerBankCardResult":
            case "IHSBSPerBankCardService.modifyPerBankCardResult":
                return PerBankCardService.save(params[0], methodName.startsWith("add"));
            default:
                record(appId, serviceName, methodName, params);
                return null;
        }
    }

    /**
     * Another application's service: the tax source data status update (sitcs
     * IndividualTaxCalService.updateSrcDataStatus) is recorded and answers with the status and rows
     * it was asked for; any other call is recorded and answers nothing.
     */
    @SuppressWarnings("unchecked")
    public static Object invokeSITService(String appId, String serviceName, String methodName, Object[] params) {
        record(appId, serviceName, methodName, params);
        if ("IndividualTaxCalService.updateSrcDataStatus".equals(serviceName + "." + methodName)) {
            Map<String, Object> param = (Map<String, Object>) params[0];
            Map<String, Object> result = new HashMap<>(4);
            result.put("success", Boolean.TRUE);
            result.put("status", param.get("status"));
            result.put("data", param.get("data"));
            return result;
        }
        return null;
    }

    /** count codes: the prefix and the next numbers of its sequence, six digits wide. */
    private static List<String> nextCodes(String prefix, int count) {
        List<DynamicObject> found = Query.records("host_codesequence", new QFilter[] {new QFilter("prefix", "=", prefix)}, null);
        DynamicObject sequence = found.isEmpty() ? new DynamicObject(new DynamicObjectType("host_codesequence")) : found.get(0);
        sequence.set("prefix", prefix);
        long next = sequence.getLong("seq");
        List<String> codes = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            codes.add(prefix + String.format("%06d", ++next));
        }
        sequence.set("seq", next);
        Store.save(sequence);
        return codes;
    }

    /** The salary files of the task's payroll group that the task has no calculation person for get one. */
    private static void refreshCalPersons(long taskId) {
        DynamicObject task = Store.load("hsas_calpayrolltask", taskId);
        if (task == null) {
            return;
        }
        Set<Long> listed = listedFiles(taskId);
        for (DynamicObject file : groupFiles(task)) {
            if (listed.add(file.getLong("id"))) {
                DynamicObject person = new DynamicObject(new DynamicObjectType("hsas_calperson"));
                person.set("caltask", ref("hsas_calpayrolltask", taskId));
                person.set("salaryfile", ref("hsas_salaryfile", file.getLong("id")));
                person.set("employee", file.get("employee"));
                Store.save(person);
            }
        }
        task.set("calpersoncount", listed.size());
        Store.save(task);
    }

    /** A difference row (hsas_calpersondiff) for each group file outside the list ("1") and each listed file outside the group ("2"). */
    private static void compareDiff(long taskId, String operationKey) {
        DynamicObject task = Store.load("hsas_calpayrolltask", taskId);
        if (task == null) {
            return;
        }
        Set<Long> groupFileIds = new HashSet<>();
        groupFiles(task).forEach(file -> groupFileIds.add(file.getLong("id")));
        Set<Long> listed = listedFiles(taskId);
        for (Long fileId : groupFileIds) {
            if (!listed.contains(fileId)) {
                saveDiff(taskId, fileId, "1", operationKey);
            }
        }
        for (Long fileId : listed) {
            if (!groupFileIds.contains(fileId)) {
                saveDiff(taskId, fileId, "2", operationKey);
            }
        }
    }

    /** The salary files that the task has a calculation person for. */
    private static Set<Long> listedFiles(long taskId) {
        Set<Long> listed = new HashSet<>();
        for (DynamicObject person : Query.records("hsas_calperson", new QFilter[] {new QFilter("caltask.id", "=", taskId)}, null)) {
            listed.add(person.getLong("salaryfile.id"));
        }
        return listed;
    }

    private static List<DynamicObject> groupFiles(DynamicObject task) {
        return Query.records("hsas_salaryfile", new QFilter[] {new QFilter("payrollgroup.id", "=", task.getLong("payrollgroup.id"))}, null);
    }

    private static void saveDiff(long taskId, long fileId, String diffType, String operationKey) {
        DynamicObject diff = new DynamicObject(new DynamicObjectType("hsas_calpersondiff"));
        diff.set("caltask", ref("hsas_calpayrolltask", taskId));
        diff.set("salaryfile", ref("hsas_salaryfile", fileId));
        diff.set("difftype", diffType);
        diff.set("operation", operationKey);
        Store.save(diff);
    }

    private static DynamicObject ref(String entity, long id) {
        DynamicObject ref = new DynamicObject(new DynamicObjectType(entity));
        ref.setPkValue(id);
        return ref;
    }

    private static void record(String appId, String serviceName, String methodName, Object[] params) {
        DynamicObject call = new DynamicObject(new DynamicObjectType("host_servicecall"));
        call.set("app", appId);
        call.set("service", serviceName);
        call.set("method", methodName);
        call.set("params", JSON.toJSONString(params));
        call.set("calltime", new Date());
        Store.save(call);
    }
}
