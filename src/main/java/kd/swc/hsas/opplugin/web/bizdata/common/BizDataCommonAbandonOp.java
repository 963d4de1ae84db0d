/*
 * Voids salary and benefit item data. It loads the fields the later steps read and adds the
 * abandon validator. Inside the transaction it first writes one modify record per entity, then
 * switches each entity to the abandoned state. For recurring data (option isRecur is "Y") linked
 * person-change entries are abandoned too, and the rows are flagged deleted and not current; for
 * non-recurring data from source "3" the new status is pushed to the hpdi service. After the
 * transaction, retro events caused by the voiding are checked and created.
 */
package kd.swc.hsas.opplugin.web.bizdata.common;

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
import kd.swc.hsas.business.bizdata.service.BizDataNewServiceHelper;
import kd.swc.hsas.business.personchange.PersonChangeService;
import kd.swc.hsas.opplugin.validator.bizdata.BizDataCommonAbandonValidator;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.enums.BizDataNewStatusEnum;
import kd.swc.hsbp.common.enums.BizDataOperateEnum;
import kd.swc.hsbp.common.enums.BizDataStatusEnum;
import kd.swc.hsbp.common.enums.BizDataUpdateFieldEnum;
import kd.swc.hsbp.common.util.SWCMServiceUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.opplugin.web.SWCDataBaseOp;

/**
 * 薪酬福利项目数据_作废OP
 *
 */
public final class BizDataCommonAbandonOp extends SWCDataBaseOp {

    private static final Log log = LogFactory.getLog(BizDataCommonAbandonOp.class);

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs event) {
        // Every key that saveBizDataModifyRecord, doBizDataAbandon or the after-transaction retro
        // check reads must be listed here so the loaded entities carry it.
        event.getFieldKeys().add("status");
        event.getFieldKeys().add("datasources");
        event.getFieldKeys().add("usagecount");
        event.getFieldKeys().add("identifynumber");
        event.getFieldKeys().add("opreason");
        event.getFieldKeys().add("modifier");
        event.getFieldKeys().add("modifytime");
        event.getFieldKeys().add("bizitem");
        event.getFieldKeys().add("bizitem.id");
        event.getFieldKeys().add("bizitem.ischangelisten");
        event.getFieldKeys().add("bizitem.listenoptype");
        event.getFieldKeys().add("bizitem.retroreason");
        event.getFieldKeys().add("assignment.id");
        event.getFieldKeys().add("empposorgrel.adminorg.id");
        event.getFieldKeys().add("payrollgroup.id");
        event.getFieldKeys().add("startdate");
        
        // The recurring-only fields are read and written only when isRecur is "Y", so they are
        // loaded only then; doBizDataAbandon tests the same option again and relies on it
        // matching.
        String isRecur = getOption().getVariableValue("isRecur");
        if (SWCStringUtils.equals(isRecur, "Y")) {
            event.getFieldKeys().add("salaryadjustrsn");
            event.getFieldKeys().add("action");
            event.getFieldKeys().add("isdeleted");
            event.getFieldKeys().add("iscurrentdata");
        }
    }
    
    @Override
    public void onAddValidators(AddValidatorsEventArgs event) {
        event.addValidator(new BizDataCommonAbandonValidator());
    }

    /**
     * The modify records are written before the status change, and they always state the change as
     * available to abandoned, whatever status the entity held before.
     */
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs event) {
        // 存入操作记录
        saveBizDataModifyRecord(event.getDataEntities());
        // 业务数据状态改成“已作废”
        doBizDataAbandon(event);
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs args) {
        DynamicObject[] dataEntities = args.getDataEntities();
        // With no entities there is nothing to check, so the retro-event helper is never called
        // with a null or empty array.
        if (dataEntities == null || dataEntities.length == 0) {
            return;
        }

        // 检查并生成作废引起的补发、补扣业务事件
        BizDataNewServiceHelper.checkAndCreateRetroEventForAbandon(dataEntities);
    }

    /**
     * 存入操作记录
     *
     * @param dataEntities
     */
    private void saveBizDataModifyRecord(DynamicObject[] dataEntities) {
        // A missing reason falls back to a single space here, whereas doBizDataAbandon reads
        // opreason with no default.
        String description = getOption().getVariableValue("opreason", " ");
        List<BizDataModifyRecEntity> dataModifyRecs = new ArrayList<>(10);
        BizDataModifyRecEntity dataModifyRec = null;
        // One record per entity, keyed by its id, identifynumber, bizitem, assignment and admin
        // org, with update field STATUS, the manual-abandon operate code and model type "1"; all
        // records are saved in one call after the loop.
        for (DynamicObject data : dataEntities) {
            dataModifyRec = new BizDataModifyRecEntity();
            dataModifyRec.setAssignmentId(data.getLong("assignment.id"));
            dataModifyRec.setAdminOrgId(data.getLong("empposorgrel.adminorg.id"));
            dataModifyRec.setBizDataNum(data.getString("identifynumber"));
            dataModifyRec.setBizItemId(data.getLong("bizitem.id"));
            dataModifyRec.setUpdateField(BizDataUpdateFieldEnum.STATUS.getCode());
            dataModifyRec.setBeforeUpdate(BizDataNewStatusEnum.AVAILABLE.getDesc());
            dataModifyRec.setAfterUpdate(BizDataNewStatusEnum.ABANDONED.getDesc());
            dataModifyRec.setDescription(description);
            dataModifyRec.setDataSources(data.getString("datasources"));
            dataModifyRec.setOperate(BizDataOperateEnum.OPERATE_MANUAL_ABANDON.getCode());
            dataModifyRec.setDataId(data.getLong("id"));
            dataModifyRec.setModelType("1");
            dataModifyRecs.add(dataModifyRec);
        }
        BizDataModifyRecHelper.saveBizDataModifyRec(dataModifyRecs);
    }

    /**
     * 业务数据状态改成已作废
     *
     * @param event
     */
    private void doBizDataAbandon(BeginOperationTransactionArgs event) {
        // Only the "donothing_abandon" operation key changes anything; for any other key the
        // entities are left as they are, although beginOperationTransaction has already written
        // the modify records.
        String operationKey = event.getOperationKey();
        DynamicObject[] dataEntities = event.getDataEntities();
        // 作废原因
        String opReason = (String) getOption().getVariableValue("opreason");
        
        String isRecur = getOption().getVariableValue("isRecur");
        // The current user is read once, so every entity and every hpdi entry get the same
        // modifier.
        long userId = RequestContext.get().getCurrUserId();
        if (SWCStringUtils.equals("donothing_abandon", operationKey)) {
            if(SWCStringUtils.equals(isRecur, "Y")) {
                List<Map<String, Object>> personChangeList = new ArrayList<>(10);
                // A recurring entity joins the person-change list only when it has a salary adjust
                // reason or an action. For example, reason 0 with action 0 is skipped, while
                // action 5 with no reason is added as bizDataId plus cycle 1. The service is
                // called only if at least one entry was collected.
                for (DynamicObject data : dataEntities) {
                     long salaryadjustrsn = data.getLong("salaryadjustrsn.id");
                     long action = data.getLong("action.id");
                     if (salaryadjustrsn !=  0 || action != 0) {
                         Map<String, Object> personChangeMap = new HashMap(3);
                         personChangeMap.put("bizDataId", data.getLong("id"));
                         personChangeMap.put("cycle", 1);
                         personChangeList.add(personChangeMap);
                     }
                }
                
                if(personChangeList.size() > 0 ) {
                    PersonChangeService personChangeService = new PersonChangeService();
                    personChangeService.abandonPersonChange("2", personChangeList);
                }
            }
        
            List<Map<String, Object>> abandonBizDataList = new ArrayList<>(dataEntities.length);
            // Every entity gets status "F", the reason, the current user and the current time;
            // recurring ones are also marked deleted and no longer current.
            for (DynamicObject data : dataEntities) {
                data.set("status", "F");
                data.set("opreason", opReason);
                data.set("modifier", userId);
                data.set("modifytime", new Date());
                if(SWCStringUtils.equals(isRecur, "Y")) {
                    data.set("isdeleted", Boolean.TRUE);
                    data.set("iscurrentdata", Boolean.FALSE);
                }

                // 数据来源为3的非重复数据需回写人力云状态
                String dataSources = data.getString("datasources");
                // Only non-recurring entities whose datasources is "3" are collected for the
                // callback; each map carries the code, bizitem id, model type "1", manual-abandon
                // operate code, HSAS_DISABLED status, reason and modifier.
                if (SWCStringUtils.equals(dataSources, "3") && !SWCStringUtils.equals(isRecur, "Y")) {
                    Map<String, Object> abandonBizDataMap = new HashMap(16);
                    abandonBizDataMap.put("bizdatacode", data.getString("identifynumber"));
                    abandonBizDataMap.put("bizitem", data.getLong("bizitem.id"));
                    abandonBizDataMap.put("modeltype", "1");
                    abandonBizDataMap.put("operate", BizDataOperateEnum.OPERATE_MANUAL_ABANDON.getCode());
                    abandonBizDataMap.put("status", BizDataStatusEnum.HSAS_DISABLED.getCode());
                    abandonBizDataMap.put("description", opReason);
                    abandonBizDataMap.put("modifier", userId);
                    abandonBizDataList.add(abandonBizDataMap);
                }
            }
            
            // The helper targets the non-recurring entity by default and is switched to the
            // recurring one when isRecur is "Y", so update writes to the entity type the data
            // belongs to.
            SWCDataServiceHelper bizDataHelper = new SWCDataServiceHelper("hsas_nonrecurbizdata");
            if(SWCStringUtils.equals(isRecur, "Y")) {
                bizDataHelper.setEntityName("hsas_recurbizdata");
            }
            bizDataHelper.update(dataEntities);
            // updateBizData runs only after the local update and only when at least one source "3"
            // entity was collected; its result is logged and not otherwise checked.
            if (abandonBizDataList.size() > 0) {
                // 同步回调人力云
                Map<String, Object> result = (Map) SWCMServiceUtils.invokeSWCService("hpdi", "IHPDIBizDataService",
                        "updateBizData", new Object[]{abandonBizDataList});
                log.info("BizDataAbandonOp result is:{}", result);
            }
        }
    }
}
