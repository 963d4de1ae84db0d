/*
 * Stand-in for the payroll base library's calls into other applications' services: each known
 * service is a plain stand-in that computes its answer from its input and records the request in
 * the store (entity "<app>_servicecall").
 */
package kd.swc.hsbp.common.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import host.Query;
import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;

public final class SWCMServiceUtils {
    private SWCMServiceUtils() {
    }

    public static Object invokeSWCService(String appId, String serviceName, String methodName, Object[] args) {
        record(appId, serviceName, methodName, args);
        String call = appId + "." + serviceName + "." + methodName;
        switch (call) {
            case "hsbs.IHSBSBizDataCodeService.getBizDataCodes":
                return bizDataCodes((String) args[0], ((Number) args[1]).intValue());
            case "hpdi.IHPDIBizDataService.updateBizData":
                Map<String, Object> result = new HashMap<>(2);
                result.put("success", Boolean.TRUE);
                result.put("count", ((List<?>) args[0]).size());
                return result;
            default:
                throw new UnsupportedOperationException("no stand-in for service " + call);
        }
    }

    /** The next count codes of the prefix: the prefix and a sequence number continuing the codes handed out before. */
    private static List<String> bizDataCodes(String prefix, int count) {
        String entity = "hsbs_bizdatacode";
        int next = Query.records(entity, new QFilter[] {new QFilter("prefix", "=", prefix)}, null).size() + 1;
        List<String> codes = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            String code = prefix + String.format("%08d", next + i);
            DynamicObject row = new DynamicObject(new DynamicObjectType(entity));
            row.set("prefix", prefix);
            row.set("number", code);
            Store.save(row);
            codes.add(code);
        }
        return codes;
    }

    private static void record(String appId, String serviceName, String methodName, Object[] args) {
        DynamicObject call = new DynamicObject(new DynamicObjectType(appId + "_servicecall"));
        call.set("service", serviceName);
        call.set("method", methodName);
        call.set("args", JSON.toJSONString(args));
        Store.save(call);
    }
}
