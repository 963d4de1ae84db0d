/*
 * Locks on pay details (hsas_paydetail) while an operation works on them: a locked detail holds
 * the lock's uuid, the operation and the service instance (lockuuid, operate, svcdaemoninst). A
 * lock belongs to one batch of one operation: its uuid is made from the operation and the batch's
 * ids, which the operation's option carries (cacheOperateAndBatchId, cacheBatchId), so the
 * operation finds it again to unlock. A detail locked under another uuid fails to lock.
 */
package kd.swc.hsas.business.agencypay;

import java.lang.management.ManagementFactory;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.util.SWCStringUtils;

public final class PayDetailLockHelper {
    private static final String OPERATE = "paydetaillock_operate";
    private static final String BATCH_ID = "paydetaillock_batchid";

    private PayDetailLockHelper() {
    }

    public static void cacheOperateAndBatchId(OperateOption option, String operate, Set<Long> batchIds) {
        option.setVariableValue(OPERATE, operate);
        cacheBatchId(option, batchIds);
    }

    public static void cacheBatchId(OperateOption option, Set<Long> batchIds) {
        option.setVariableValue(BATCH_ID, JSON.toJSONString(new TreeSet<>(batchIds)));
    }

    public static Set<Long> getBatchId(OperateOption option) {
        String batchIds = option.getVariableValue(BATCH_ID, null);
        return SWCStringUtils.isEmpty(batchIds) ? new HashSet<>(16)
                : new HashSet<>(JSON.parseObject(batchIds, new TypeReference<Set<Long>>() {
                }));
    }

    public static String getOperate(OperateOption option) {
        return option.getVariableValue(OPERATE, null);
    }

    public static String getLockUuid(OperateOption option) {
        return lockUuid(getOperate(option), getBatchId(option));
    }

    private static String lockUuid(String operate, Collection<Long> batchIds) {
        String source = operate + new TreeSet<>(batchIds);
        return UUID.nameUUIDFromBytes(source.getBytes(StandardCharsets.UTF_8)).toString();
    }

    /** Locks the details for the operation; the ids that fail come back with their message. */
    public static Map<Long, String> lockData(String operate, List<Long> detailIds) {
        return lock(lockUuid(operate, detailIds), operate, "id", detailIds);
    }

    /** Locks the persons' details for the operation; the person ids that fail come back with their message. */
    public static Map<Long, String> lockDataByPerson(String operate, List<Long> calPersonIds) {
        return lockDataByPerson(lockUuid(operate, calPersonIds), operate, calPersonIds);
    }

    public static Map<Long, String> lockDataByPerson(String lockUuid, String operate, List<Long> calPersonIds) {
        return lock(lockUuid, operate, "calpersonid", calPersonIds);
    }

    public static void unlockData(String lockUuid, String operate, List<Long> detailIds) {
        unlock(lockUuid, "id", detailIds);
    }

    /** Unlocks the details of the operation's batch of persons. */
    public static void unlockDataByPerson(String operate, List<Long> batchIds) {
        unlockDataByPerson(lockUuid(operate, batchIds), operate, batchIds);
    }

    public static void unlockDataByPerson(String lockUuid, String operate, List<Long> calPersonIds) {
        unlock(lockUuid, "calpersonid", calPersonIds);
    }

    /** The message of a salary file's detail. */
    public static String getFileNumberMsg(String fileNumber, String msg) {
        return ResManager.loadKDString("档案编号{0}：{1}", "PayDetailLockHelper_1", "swc-hsas-business", fileNumber, msg);
    }

    private static Map<Long, String> lock(String lockUuid, String operate, String key, List<Long> ids) {
        Map<Long, String> failed = new HashMap<>(16);
        if (ids.isEmpty()) {
            return failed;
        }
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_paydetail");
        DynamicObject[] details = helper.query("id,calpersonid,lockuuid,operate,svcdaemoninst",
                new QFilter[] {new QFilter(key, "in", ids)});
        for (DynamicObject detail : details) {
            String held = detail.getString("lockuuid");
            if (SWCStringUtils.isNotEmpty(held) && !held.equals(lockUuid)) {
                failed.put(detail.getLong(key), ResManager.loadKDString("数据正在执行“{0}”操作，请稍后再试。",
                        "PayDetailLockHelper_0", "swc-hsas-business", detail.getString("operate")));
            }
        }
        for (DynamicObject detail : details) {
            if (!failed.containsKey(detail.getLong(key))) {
                detail.set("lockuuid", lockUuid);
                detail.set("operate", operate);
                detail.set("svcdaemoninst", ManagementFactory.getRuntimeMXBean().getName());
                helper.updateOne(detail);
            }
        }
        return failed;
    }

    private static void unlock(String lockUuid, String key, List<Long> ids) {
        if (ids.isEmpty()) {
            return;
        }
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_paydetail");
        DynamicObject[] details = helper.query("id,lockuuid,operate,svcdaemoninst",
                new QFilter[] {new QFilter(key, "in", ids), new QFilter("lockuuid", "=", lockUuid)});
        for (DynamicObject detail : details) {
            detail.set("lockuuid", null);
            detail.set("operate", null);
            detail.set("svcdaemoninst", null);
        }
        helper.update(details);
    }
}
