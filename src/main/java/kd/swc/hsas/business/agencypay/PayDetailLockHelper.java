/*
 * Locks on pay details while an operation works on them. A lock belongs to one batch of one
 * operation: its uuid is made from the operation and the batch's ids, which the operation's option
 * carries (cacheOperateAndBatchId, cacheBatchId), so the operation finds it again to unlock. A
 * locked detail holds the uuid, the operation and the service instance (hsas_paydetail lockuuid,
 * operate, svcdaemoninst); a locked calculation person has a lock record (hsas_paydetaillock
 * {calpersonid, operate, batchid}). What another batch holds fails to lock.
 */
package kd.swc.hsas.business.agencypay;

import java.lang.management.ManagementFactory;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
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
    /**
     * The two keys under which an operation's option carries the lock's operation name and its
     * batch ids, so that a later step of the same operation can rebuild the lock uuid with
     * getLockUuid.
     */
    private static final String OPERATE = "paydetaillock_operate";
    private static final String BATCH_ID = "paydetaillock_batchid";
    private static final String PERSON_LOCK = "hsas_paydetaillock";

    /**
     * Both values must be cached before getLockUuid is called. Without the operation, the uuid is
     * built from the text "null" and no longer matches the lock.
     */
    public static void cacheOperateAndBatchId(OperateOption option, String operate, Set<Long> batchIds) {
        option.setVariableValue(OPERATE, operate);
        cacheBatchId(option, batchIds);
    }

    public static void cacheBatchId(OperateOption option, Set<Long> batchIds) {
        // A TreeSet sorts the ids, so the same batch always gives the same JSON whatever order the
        // caller's set holds them in.
        option.setVariableValue(BATCH_ID, JSON.toJSONString(new TreeSet<>(batchIds)));
    }

    public static Set<Long> getBatchId(OperateOption option) {
        String batchIds = option.getVariableValue(BATCH_ID, null);
        // An absent or empty variable gives an empty set, so the uuid then comes from the
        // operation alone.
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
        // With operate "pay" and ids {7, 3}, the source is "pay[3, 7]". A name-based UUID of those
        // bytes is the same on every node and on every call, so unlocking needs no stored state.
        String source = operate + new TreeSet<>(batchIds);
        return UUID.nameUUIDFromBytes(source.getBytes(StandardCharsets.UTF_8)).toString();
    }

    /** Locks the details for the operation; the ids that fail come back with their message. */
    public static Map<Long, String> lockData(String operate, List<Long> detailIds) {
        // This uuid is built from the detail ids themselves, not from cached batch ids. An unlock
        // must pass the uuid derived from the same ids in any order.
        return lock(lockUuid(operate, detailIds), operate, detailIds);
    }

    public static void unlockData(String lockUuid, String operate, List<Long> detailIds) {
        if (detailIds.isEmpty()) {
            return;
        }
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_paydetail");
        // Only details still holding this uuid are cleared, so details that another lock took are
        // left alone.
        DynamicObject[] details = helper.query("id,lockuuid,operate,svcdaemoninst",
                new QFilter[] {new QFilter("id", "in", detailIds), new QFilter("lockuuid", "=", lockUuid)});
        for (DynamicObject detail : details) {
            detail.set("lockuuid", null);
            detail.set("operate", null);
            detail.set("svcdaemoninst", null);
        }
        helper.update(details);
    }

    /** Locks the persons' details for the operation; the person ids that fail come back with their message. */
    public static Map<Long, String> lockDataByPerson(String operate, List<Long> calPersonIds) {
        return lockDataByPerson(lockUuid(operate, calPersonIds), operate, calPersonIds);
    }

    public static Map<Long, String> lockDataByPerson(String lockUuid, String operate, List<Long> calPersonIds) {
        Map<Long, String> failed = new HashMap<>(16);
        SWCDataServiceHelper helper = new SWCDataServiceHelper(PERSON_LOCK);
        Map<Long, DynamicObject> locks = new HashMap<>(16);
        // When a person has several lock records, only the first one returned is checked.
        for (DynamicObject lock : helper.query("id,calpersonid,operate,batchid",
                new QFilter[] {new QFilter("calpersonid", "in", calPersonIds)})) {
            locks.putIfAbsent(lock.getLong("calpersonid"), lock);
        }
        for (Long calPersonId : calPersonIds) {
            DynamicObject lock = locks.get(calPersonId);
            // A person already locked under the same uuid passes with no new record, so repeated
            // calls by the same batch succeed.
            if (lock != null && !lockUuid.equals(lock.getString("batchid"))) {
                failed.put(calPersonId, lockMsg(lock.getString("operate")));
            } else if (lock == null) {
                lock = helper.generateEmptyDynamicObject();
                lock.set("calpersonid", calPersonId);
                lock.set("operate", operate);
                lock.set("batchid", lockUuid);
                // Each new lock is saved at once, one record per person, and nothing is undone
                // when another person of the list fails.
                helper.saveOne(lock);
                locks.put(calPersonId, lock);
            }
        }
        return failed;
    }

    /** Unlocks the operation's batch of persons. */
    public static void unlockDataByPerson(String operate, List<Long> batchIds) {
        // batchIds both build the uuid and name the persons to delete, so this matches locks taken
        // by lockDataByPerson(operate, the same ids).
        unlockDataByPerson(lockUuid(operate, batchIds), operate, batchIds);
    }

    public static void unlockDataByPerson(String lockUuid, String operate, List<Long> calPersonIds) {
        if (!calPersonIds.isEmpty()) {
            // Records of another uuid survive, so one batch can't release another's persons.
            new SWCDataServiceHelper(PERSON_LOCK).deleteByFilter(new QFilter[] {
                new QFilter("calpersonid", "in", calPersonIds), new QFilter("batchid", "=", lockUuid)});
        }
    }

    /** The message of a salary file's detail. */
    public static String getFileNumberMsg(String fileNumber, String msg) {
        // Locale.ROOT keeps the formatting independent of the server locale. The file number fills
        // %1$s and the message %2$s.
        return String.format(Locale.ROOT, ResManager.loadKDString("编号为%1$s的档案：%2$s", "PayDetailLockHelper_1", "swc-hsas-business"),
                fileNumber, msg);
    }

    private static String lockMsg(String operate) {
        // The operation named is the holder's, taken from the stored record, not the caller's.
        return String.format(Locale.ROOT, ResManager.loadKDString("发放明细正在进行“%s”操作，请稍后再试。",
                "PayDetailLockHelper_0", "swc-hsas-business"), operate);
    }

    private static Map<Long, String> lock(String lockUuid, String operate, List<Long> detailIds) {
        Map<Long, String> failed = new HashMap<>(16);
        if (detailIds.isEmpty()) {
            return failed;
        }
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_paydetail");
        // Ids with no detail row are neither locked nor reported as failed.
        DynamicObject[] details = helper.query("id,lockuuid,operate,svcdaemoninst",
                new QFilter[] {new QFilter("id", "in", detailIds)});
        // Names the running JVM, so a locked detail shows which service instance holds it.
        String instance = ManagementFactory.getRuntimeMXBean().getName();
        for (DynamicObject detail : details) {
            String held = detail.getString("lockuuid");
            // An empty lockuuid or the caller's own uuid is free to take, so locking again with
            // the same uuid just rewrites the holder fields.
            if (SWCStringUtils.isNotEmpty(held) && !held.equals(lockUuid)) {
                failed.put(detail.getLong("id"), lockMsg(detail.getString("operate")));
                continue;
            }
            detail.set("lockuuid", lockUuid);
            detail.set("operate", operate);
            detail.set("svcdaemoninst", instance);
            // Each free detail is written on its own. Details locked before a later failure stay
            // locked, and the caller sees only the failed ids.
            helper.updateOne(detail);
        }
        return failed;
    }
}
