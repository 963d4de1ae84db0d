/*
 * Sets business-data records to the rejected status within the operation transaction.
 * beginOperationTransaction first runs doBizDataRejectOp, which handles only the
 * "donothing_reject" key. That method updates the records, then loads and updates the matching
 * non-recurring rows in batches of 500 record ids. It also sends records with data source "3" to
 * the hpdi updateBizData service. saveBizDataModifyRecord runs afterwards and writes one change
 * record per entity. Its before-value is the fixed AVAILABLE description, so it does not depend on
 * the status that has just been overwritten.
 */
package kd.swc.hsas.opplugin.web.bizdata.transversetable;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.swc.hsas.business.bizdata.entity.BizDataModifyRecEntity;
import kd.swc.hsas.business.bizdata.service.BizDataModifyRecHelper;
import kd.swc.hsas.opplugin.validator.bizdata.transversetable.BizDataRecordRejectValidator;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.enums.BizDataNewStatusEnum;
import kd.swc.hsbp.common.enums.BizDataOperateEnum;
import kd.swc.hsbp.common.enums.BizDataStatusEnum;
import kd.swc.hsbp.common.enums.BizDataUpdateFieldEnum;
import kd.swc.hsbp.common.util.SWCMServiceUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.opplugin.web.SWCDataBaseOp;

/**
 * 数据状态设为驳回操作插件
 */
public final class BizDataRecordRejectOp extends SWCDataBaseOp {

    /**
     * Logs the number of rejected ids, the remote result and the elapsed time of each step.
     */
    public final Log log = LogFactory.getLog(BizDataRecordRejectOp.class);
    private static final String HSAS_BIZDATARECORD_CACHE_KEY = "hsas_bizdatarecord_cache_key";
    /**
     * Caps how many record ids go into one IN filter when rejectNonrecurData queries the
     * non-recurring table.
     */
    private static final int batchQuerySize = 500;

    @Override
    public void onPreparePropertys(final PreparePropertysEventArgs event) {
        // Loads the fields that the reject step and the change records read, plus the reason,
        // modifier and time fields that the reject step overwrites.
        event.getFieldKeys().add("status");
        event.getFieldKeys().add("datasources");
        event.getFieldKeys().add("usagecount");
        event.getFieldKeys().add("identifynumber");
        // 操作原因
        event.getFieldKeys().add("opreason");
        event.getFieldKeys().add("modifier");
        event.getFieldKeys().add("modifytime");
        event.getFieldKeys().add("assignment.id");
        event.getFieldKeys().add("bizdataaccesstpl.id");
        event.getFieldKeys().add("empposorgrel.adminorg.id");
    }

    @Override
    public void onAddValidators(final AddValidatorsEventArgs e) {
        // Registers the reject validator, which checks the records before this plugin's
        // transaction steps run.
        e.addValidator(new BizDataRecordRejectValidator());
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        // Unlike the abandon operation, the records are updated before the change records are
        // written; this is possible because the before-value is not read from the entity.
        doBizDataRejectOp(e);
        saveBizDataModifyRecord(e.getDataEntities());
    }

    private void saveBizDataModifyRecord(DynamicObject[] dataEntities) {
        // Uses a single space as the default when the opreason variable is not set.
        String description = getOption().getVariableValue("opreason", " ");
        List<BizDataModifyRecEntity> dataModifyRecs = new ArrayList<>(10);
        BizDataModifyRecEntity dataModifyRec = null;
        // 逐条封装异动记录
        for (DynamicObject data : dataEntities) {
            // A new entity is created for each row, so each rejected record produces exactly one
            // change record.
            dataModifyRec = new BizDataModifyRecEntity();
            // 任职经历
            dataModifyRec.setAssignmentId(data.getLong("assignment.id"));
            // 人事任职组织
            dataModifyRec.setAdminOrgId(data.getLong("empposorgrel.adminorg.id"));
            // 薪酬福利数据编号
            dataModifyRec.setBizDataNum(data.getString("identifynumber"));
            // 模板id
            dataModifyRec.setBizItemGroupId(data.getLong("bizdataaccesstpl.id"));
            // 修改字段
            dataModifyRec.setUpdateField(BizDataUpdateFieldEnum.STATUS.getCode());
            // 修改之前的值
            dataModifyRec.setBeforeUpdate(BizDataNewStatusEnum.AVAILABLE.getDesc());
            // 修改之后的值
            dataModifyRec.setAfterUpdate(BizDataNewStatusEnum.REJECTED.getDesc());
            // 操作原因
            dataModifyRec.setDescription(description);
            // 数据来源
            dataModifyRec.setDataSources(data.getString("datasources"));
            // 操作类型：驳回
            dataModifyRec.setOperate(BizDataOperateEnum.OPERATE_REJECT.getCode());
            // 数据主表id
            dataModifyRec.setDataId(data.getLong("id"));
            // 模块类型  2-交易型
            dataModifyRec.setModelType("2");
            // Every change record in the list gets AVAILABLE as its before-value and REJECTED as
            // its after-value, whatever the record's earlier status was.
            dataModifyRecs.add(dataModifyRec);
        }
        // All change records are saved in one call.
        BizDataModifyRecHelper.saveBizDataModifyRec(dataModifyRecs);
    }


    private void doBizDataRejectOp(BeginOperationTransactionArgs e) {
        // The start time is taken before the key check, so the elapsed time is logged even when
        // the key does not match and nothing is done.
        String operationKey = e.getOperationKey();
        DynamicObject[] dataEntities = e.getDataEntities();
        long startTime = System.currentTimeMillis();
        // The reason, user and timestamp are read once and shared by every row in the batch.
        String opreason = this.getOption().getVariableValue("opreason");
        // 获取操作人
        long userId = RequestContext.get().getCurrUserId();
        // 修改时间
        Date currentDate = new Date();
        // 驳回
        if (SWCStringUtils.equals("donothing_reject", operationKey)) {
            List<Map<String, Object>> updateBizDataList = new ArrayList<>(dataEntities.length);
            List<Long> rejectRecordIdList = new ArrayList<>(dataEntities.length);
            for (DynamicObject data : dataEntities) {
                long bizDataRecordId = data.getLong("id");
                // "R" is the status code this operation writes, both here and on the non-recurring
                // rows in updateNonBizData.
                data.set("status", "R");
                data.set("opreason", opreason);
                data.set("modifier", userId);
                data.set("modifytime", currentDate);

                // Each id is collected whatever its data source, because any record can have
                // non-recurring rows.
                rejectRecordIdList.add(bizDataRecordId);
                // 数据来源 3-薪酬福利
                String dataSources = data.getString("datasources");
                // 来源云之家更新云之家
                if (SWCStringUtils.equals(dataSources, "3")) {
                    // 数据在云之家的状态也要修改为驳回
                    Map<String, Object> updateBizDataMap = new HashMap<>(16);
                    // The record is identified to the remote service by its identifynumber, not by
                    // its database id.
                    updateBizDataMap.put("bizdatacode", data.getString("identifynumber"));
                    // 交易型
                    updateBizDataMap.put("modeltype", "2");
                    // 操作类型 驳回
                    updateBizDataMap.put("operate", BizDataOperateEnum.OPERATE_REJECT.getCode());
                    // 数据状态 HSAS驳回
                    updateBizDataMap.put("status", BizDataStatusEnum.SALARY_REJECT.getCode());
                    // 操作描述
                    updateBizDataMap.put("description", opreason);
                    // 操作人
                    updateBizDataMap.put("modifier", userId);
                    // Only records with data source "3" are added, so the list may be empty even
                    // when many records are rejected.
                    updateBizDataList.add(updateBizDataMap);
                }
            }

            SWCDataServiceHelper bizDataHelper = new SWCDataServiceHelper("hsas_bizdatarecord");
            // Saves the in-memory changes of all entities together in one update.
            bizDataHelper.update(dataEntities);
            // 更新非周期校验数据表
            if (rejectRecordIdList != null && rejectRecordIdList.size() > 0) {
                log.info("BizDataRecordRejectOp reject recordId size is:{}", rejectRecordIdList.size());
                // Unlike the abandon operation, this path loads the non-recurring rows as entities
                // and updates them through the data helper, in batches.
                rejectNonrecurData(rejectRecordIdList, opreason, userId, currentDate);
            }

            if (updateBizDataList.size() > 0) {
                // 驳回要修改云之家
                Map<String, Object> result = (Map<String, Object>) SWCMServiceUtils.invokeSWCService("hpdi",
                        "IHPDIBizDataService", "updateBizData", new Object[]{updateBizDataList});
                log.info("BizDataRecordRejectOp updateBizData result is:{}", result);
            }
        }
        log.info("BizDataRecordRejectOp reject bizdatarecord use time:{}", System.currentTimeMillis() - startTime);
    }

    /**
     * Collects ids into a set and flushes it each time it reaches 500 entries. For example, 1203
     * distinct ids are processed as batches of 500, 500 and then 203 after the loop. Duplicate ids
     * collapse in the set, so a batch is flushed only when it holds 500 distinct ids.
     */
    private void rejectNonrecurData(final List<Long> bizDataRecordIdList, String opReason, long userId, Date currentDate) {
        SWCDataServiceHelper dataHelper = new SWCDataServiceHelper("hsas_nonrecurbizdata");
        Set<Long> bizDataRecordIdSet = new HashSet<>(batchQuerySize);
        for (Long bizDataRecordId : bizDataRecordIdList) {
            bizDataRecordIdSet.add(bizDataRecordId);
            if (bizDataRecordIdSet.size() == batchQuerySize) {
                long startTime = System.currentTimeMillis();
                updateNonBizData(bizDataRecordIdSet, dataHelper, opReason, userId, currentDate);
                log.info("BizDataRecordRejectOp updateNonBizData cycle use time:{}", System.currentTimeMillis() - startTime);
                // The set is cleared after each flush, so the same ids are never sent twice.
                bizDataRecordIdSet.clear();
            }
        }
        long startTime = System.currentTimeMillis();
        // Handles the final partial batch; when the id count is an exact multiple of 500 the set
        // is already empty and nothing more is queried.
        if (bizDataRecordIdSet != null && bizDataRecordIdSet.size() > 0) {
            updateNonBizData(bizDataRecordIdSet, dataHelper, opReason, userId, currentDate);
        }
        // The size logged here is the size of that last partial batch, not the total number of
        // ids.
        log.info("BizDataRecordRejectOp updateNonBizData use time:{}, size:{}", System.currentTimeMillis() - startTime, bizDataRecordIdSet.size());
    }

    /**
     * Loads the non-recurring rows whose bizdatarecord is in the given set, overwrites their
     * status, reason, modifier and time, and saves them back. If no row matches, nothing is
     * written.
     */
    private void updateNonBizData(final Set<Long> bizDataRecordIdSet, final SWCDataServiceHelper dataHelper, final String opReason, final long userId, final Date currentDate) {
        QFilter filter = new QFilter("bizdatarecord", "in", bizDataRecordIdSet);

        // Only these four fields are loaded, and they are exactly the fields the loop below sets.
        DynamicObject[] nonRecurDatas = dataHelper.query("status,opreason,modifier,modifytime",
                new QFilter[]{filter});
        if (nonRecurDatas == null || nonRecurDatas.length == 0) {
            return;
        }

        for (DynamicObject nonRecurObj : nonRecurDatas) {
            nonRecurObj.set("status", "R");
            nonRecurObj.set("opreason", opReason);
            nonRecurObj.set("modifier", userId);
            nonRecurObj.set("modifytime", currentDate);
        }

        // All rows of the batch are saved in a single update call.
        dataHelper.update(nonRecurDatas);
    }
}
