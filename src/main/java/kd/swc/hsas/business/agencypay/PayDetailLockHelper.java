package kd.swc.hsas.business.agencypay;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * Locks on the pay details of calculation records while an operation works on them. A lock is a
 * record of hsas_paydetaillock ({calpersonid, operate, batchid}); a record locked by another
 * operation can't be locked again until that operation unlocks its batch.
 */
public class PayDetailLockHelper {
    private static final String LOCK_ENTITY = "hsas_paydetaillock";
    private static final String OPERATE_KEY = "paydetaillock_operate";
    private static final String BATCH_KEY = "paydetaillock_batchid";
    /** The batch of the operation that cached it last, by operate key, for the lock that follows. */
    private static final Map<String, String> CURRENT_BATCH = new HashMap<>(16);

    /** Puts the operate key and a new batch id into the option, for the lock and the unlock of this operation. */
    public static void cacheOperateAndBatchId(OperateOption option, String operate, Set<Long> calPersonIds) {
        String batchId = UUID.randomUUID().toString();
        option.setVariableValue(OPERATE_KEY, operate);
        option.setVariableValue(BATCH_KEY, batchId);
        synchronized (CURRENT_BATCH) {
            CURRENT_BATCH.put(operate, batchId);
        }
    }

    public static String getOperate(OperateOption option) {
        return option.getVariableValue(OPERATE_KEY, "");
    }

    public static String getBatchId(OperateOption option) {
        return option.getVariableValue(BATCH_KEY, "");
    }

    /** Locks the records for the operation; returns, per record locked by another operation, the reason. */
    public static Map<Long, String> lockDataByPerson(String operate, List<Long> calPersonIds) {
        Map<Long, String> lockFailMap = new HashMap<>(16);
        String batchId;
        synchronized (CURRENT_BATCH) {
            batchId = CURRENT_BATCH.get(operate);
        }
        SWCDataServiceHelper helper = new SWCDataServiceHelper(LOCK_ENTITY);
        for (Long calPersonId : calPersonIds) {
            DynamicObject lock = helper.queryOne("id,operate,batchid", new QFilter[] {new QFilter("calpersonid", "=", calPersonId)});
            if (lock != null) {
                lockFailMap.put(calPersonId, String.format(Locale.ROOT, ResManager.loadKDString("发放明细正在进行“%s”操作，请稍后再试。",
                        "PayDetailLockHelper_0", "swc-hsas-business"), lock.getString("operate")));
                continue;
            }
            lock = helper.generateEmptyDynamicObject();
            lock.set("calpersonid", calPersonId);
            lock.set("operate", operate);
            lock.set("batchid", batchId);
            helper.saveOne(lock);
        }
        return lockFailMap;
    }

    /** Removes the locks of the operation's batches. */
    public static void unlockDataByPerson(String operate, List<String> batchIds) {
        new SWCDataServiceHelper(LOCK_ENTITY).deleteByFilter(new QFilter[] {
            new QFilter("operate", "=", operate), new QFilter("batchid", "in", batchIds)});
    }

    /** The lock message with the salary file's number in front. */
    public static String getFileNumberMsg(String fileNumber, String msg) {
        return String.format(Locale.ROOT, ResManager.loadKDString("编号为%1$s的档案：%2$s", "PayDetailLockHelper_1", "swc-hsas-business"),
                fileNumber, msg);
    }
}
