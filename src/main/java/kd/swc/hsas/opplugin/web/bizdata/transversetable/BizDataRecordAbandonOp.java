/*
 * Marks business-data records as abandoned inside the operation transaction and spreads that
 * status to related tables and services. onPreparePropertys loads the fields that later steps read
 * or overwrite, and BizDataRecordAbandonValidator screens the records first. In
 * beginOperationTransaction, one change record per entity is saved before doBizDataAbandon
 * overwrites the status, so the before-value still holds the stored status. doBizDataAbandon then
 * updates the records, marks matching non-recurring rows through a direct SQL update, and sends
 * records with data source "3" to the hpdi updateBizData service. endOperationTransaction passes
 * the same entities to BizDataModifyRecHelper.bizDataRecordAbandon.
 */
package kd.swc.hsas.opplugin.web.bizdata.transversetable;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.swc.hsas.business.bizdata.entity.BizDataModifyRecEntity;
import kd.swc.hsas.business.bizdata.service.BizDataModifyRecHelper;
import kd.swc.hsas.opplugin.validator.bizdata.transversetable.BizDataRecordAbandonValidator;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.constants.SWCConstants;
import kd.swc.hsbp.common.enums.BizDataNewStatusEnum;
import kd.swc.hsbp.common.enums.BizDataOperateEnum;
import kd.swc.hsbp.common.enums.BizDataStatusEnum;
import kd.swc.hsbp.common.enums.BizDataUpdateFieldEnum;
import kd.swc.hsbp.common.util.SWCDbUtil;
import kd.swc.hsbp.common.util.SWCMServiceUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.opplugin.web.SWCDataBaseOp;

/**
 * 数据状态设为废弃操作插件
 */
public final class BizDataRecordAbandonOp extends SWCDataBaseOp {

    /**
     * Used only to log the map returned by the remote updateBizData call.
     */
    private static final Log log = LogFactory.getLog(BizDataRecordAbandonOp.class);
    private static final String HSAS_BIZDATARECORD_CACHE_KEY = "hsas_bizdatarecord_cache_key";

    /**
     * Requests every field that saveBizDataModifyRecord and doBizDataAbandon read from or write to
     * the entities.
     */
    @Override
    public void onPreparePropertys(final PreparePropertysEventArgs event) {
        // 数据状态
        event.getFieldKeys().add("status");
        // 数据来源
        event.getFieldKeys().add("datasources");
        // 使用次数
        event.getFieldKeys().add("usagecount");
        // 标识编号
        event.getFieldKeys().add("identifynumber");
        // 操作原因
        event.getFieldKeys().add("opreason");
        // modifier and modifytime are overwritten in doBizDataAbandon, so they must be loaded for
        // the update to carry them.
        event.getFieldKeys().add("modifier");
        event.getFieldKeys().add("modifytime");
        event.getFieldKeys().add("assignment.id");
        event.getFieldKeys().add("bizdataaccesstpl.id");
        event.getFieldKeys().add("startdate");
        event.getFieldKeys().add("empposorgrel.adminorg.id");

    }

    /**
     * Registers the abandon validator, which checks the records before this plugin's transaction
     * steps run.
     */
    @Override
    public void onAddValidators(AddValidatorsEventArgs event) {
        event.addValidator(new BizDataRecordAbandonValidator());
    }

    /**
     * The order of these two calls matters.
     */
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        // This must run first because it reads each entity's current status as the before-value;
        // after doBizDataAbandon the status would already be the abandoned code.
        saveBizDataModifyRecord(e.getDataEntities());
        doBizDataAbandon(e);
    }

    /**
     * Runs after the transaction and receives the same entity array, which by now holds the
     * abandoned status and reason.
     */
    @Override
    public void endOperationTransaction(EndOperationTransactionArgs args) {
        DynamicObject[] dataEntities = args.getDataEntities();
        BizDataModifyRecHelper.bizDataRecordAbandon(dataEntities);
    }

    private void saveBizDataModifyRecord(DynamicObject[] dataEntities) {
        // Uses a single space as the default when the opreason variable is not set, so every
        // change record carries the same description.
        String description = getOption().getVariableValue("opreason", " ");
        List<BizDataModifyRecEntity> dataModifyRecs = new ArrayList<>(10);
        BizDataModifyRecEntity dataModifyRec = null;
        // 逐条封装异动记录
        for (DynamicObject data : dataEntities) {
            // A fresh entity is made for each data row, so each record produces exactly one change
            // record with its own id, assignment, org and template.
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
            dataModifyRec.setBeforeUpdate(BizDataNewStatusEnum.getDesc(data.getString("status")));
            // 修改之后的值
            dataModifyRec.setAfterUpdate(BizDataNewStatusEnum.ABANDONED.getDesc());
            // 操作原因
            dataModifyRec.setDescription(description);
            // 数据来源
            dataModifyRec.setDataSources(data.getString("datasources"));
            // 操作类型
            dataModifyRec.setOperate(BizDataOperateEnum.OPERATE_MANUAL_ABANDON.getCode());
            // 数据主表id
            dataModifyRec.setDataId(data.getLong("id"));
            // 模块类型   2 交易型
            dataModifyRec.setModelType("2");
            // The list grows past its initial capacity as needed; an empty entity array leads to
            // saving an empty list.
            dataModifyRecs.add(dataModifyRec);
        }
        // All change records are saved in one call instead of one call per row.
        BizDataModifyRecHelper.saveBizDataModifyRec(dataModifyRecs);
    }

    /**
     * 废弃数据，对数据来源于薪酬福利的数据调接口修改在云之家上面的状态
     */
    private void doBizDataAbandon(BeginOperationTransactionArgs e) {
        // Only the "donothing_abandon" key triggers any change; for any other key the entities
        // stay untouched and nothing is written.
        String operationKey = e.getOperationKey();
        DynamicObject[] dataEntities = e.getDataEntities();
        // The reason, user and timestamp are taken once, so every row in the batch gets identical
        // modifier and modify-time values.
        String opReason = this.getOption().getVariableValue("opreason");
        // 获取操作人
        long userId = RequestContext.get().getCurrUserId();
        // 修改时间
        Date currentDate = new Date();
        // 废弃
        if (SWCStringUtils.equals("donothing_abandon", operationKey)) {
            // The id list covers every record, while the payload list holds only the records whose
            // data source is "3".
            List<Map<String, Object>> abandonBizDataList = new ArrayList<>(dataEntities.length);
            List<Long> needAbandonBizDataIdList = new ArrayList<>(dataEntities.length);
            for (DynamicObject data : dataEntities) {
                // "F" is the status code this operation writes to the record, and the same code is
                // passed to the non-recurring table in abandonNonRecurStatusByKSql.
                data.set("status", "F");
                data.set("opreason", opReason);
                data.set("modifier", userId);
                data.set("modifytime", currentDate);

                // Each id is collected whatever its data source, because every record can have
                // non-recurring rows.
                needAbandonBizDataIdList.add(data.getLong("id"));

                // 数据来源 3-薪酬福利
                String dataSources = data.getString("datasources");
                // 更新云之家
                if (SWCStringUtils.equals(dataSources, "3")) {
                    // 数据在云之家的状态也要修改为“已废弃”
                    Map<String, Object> abandonBizDataMap = new HashMap<>(16);
                    // 薪酬福利数据编号
                    abandonBizDataMap.put("bizdatacode", data.getString("identifynumber"));
                    // 交易型
                    abandonBizDataMap.put("modeltype", "2");
                    // 操作类型 废弃
                    abandonBizDataMap.put("operate", BizDataOperateEnum.OPERATE_MANUAL_ABANDON.getCode());
                    // 数据状态 HSAS废弃
                    abandonBizDataMap.put("status", BizDataStatusEnum.HSAS_DISABLED.getCode());
                    // 描述
                    abandonBizDataMap.put("description", opReason);
                    // 修改人
                    abandonBizDataMap.put("modifier", userId);
                    // For example, if three records are abandoned and two have data source "3",
                    // two maps are collected and sent in a single remote call.
                    abandonBizDataList.add(abandonBizDataMap);
                }
            }

            SWCDataServiceHelper bizDataHelper = new SWCDataServiceHelper("hsas_bizdatarecord");
            // Saves the in-memory status, reason, modifier and time changes of all entities
            // together in one update.
            bizDataHelper.update(dataEntities);
            // 更新非周期校验数据表
            if (needAbandonBizDataIdList.size() > 0) {
                // The size check guarantees the id list is never empty when
                // abandonNonRecurStatusByKSql builds its IN clause.
                abandonNonRecurStatusByKSql(needAbandonBizDataIdList, opReason, userId, currentDate);
            }
            if (abandonBizDataList.size() > 0) {
                // Sends all collected maps in a single call; the returned map is only written to
                // the log.
                Map<String, Object> result = (Map<String, Object>)SWCMServiceUtils.invokeSWCService("hpdi",
                        "IHPDIBizDataService", "updateBizData", new Object[]{abandonBizDataList});
                log.info("BizDataRecordAbandonOp result is:{}", result);
            }
        }
    }

    /**
     * Writes the statement text by hand: the four bound parameters fill the SET clause, and the
     * ids are appended directly into the IN list, with a comma after every id except the last and
     * a closing bracket after the last one. For example, ids [11, 12] produce "... where
     * fbizdatarecordid in (11,12)". The caller must pass a non-empty list, because the closing
     * bracket is only added inside the loop.
     */
    private void abandonNonRecurStatusByKSql(List<Long> bizDataRecordIdList, String opReason, long userId, Date currentDate) {
        // 废弃非周期数据
        StringBuilder updateSqlSb = new StringBuilder();
        String updateSql = "update t_hsas_nonrecurbizdata set fopreason = ?, fmodifierid = ?, fmodifytime = ?, fstatus = ? where fbizdatarecordid in (";
        updateSqlSb.append(updateSql);
        int size = bizDataRecordIdList.size();
        for (int index = 0; index < size; index++) {
            updateSqlSb.append(bizDataRecordIdList.get(index));
            if (index != size - 1) {
                updateSqlSb.append(',');
            } else {
                updateSqlSb.append(')');
            }
        }
        // The order of the parameter array must match the placeholders: reason, modifier, modify
        // time, then the status "F".
        SWCDbUtil.update(SWCConstants.SWC_ROUETE, updateSqlSb.toString(), new Object[]{opReason, userId, currentDate,
                "F"});
    }
}
