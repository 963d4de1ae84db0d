/*
 * Moves the selected business data records to a new payroll group, given as an id and a number in
 * the operation options. Inside the transaction it rewrites each record's payroll group, then
 * updates the linked hsas_nonrecurbizdata rows in batches of record ids. It then saves one
 * modify-record entry per record, holding the old and new group numbers. After the transaction it
 * reloads the business data for these records and runs the retro event check on them.
 */
package kd.swc.hsas.opplugin.web.bizdata.transversetable;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.swc.hsas.business.bizdata.entity.BizDataModifyRecEntity;
import kd.swc.hsas.business.bizdata.service.BizDataModifyRecHelper;
import kd.swc.hsas.business.bizdata.service.BizDataNewServiceHelper;
import kd.swc.hsas.opplugin.validator.bizdata.transversetable.BizDataUpdatePayRollGrpValidator;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.enums.BizDataOperateEnum;
import kd.swc.hsbp.common.enums.BizDataUpdateFieldEnum;
import kd.swc.hsbp.opplugin.web.SWCDataBaseOp;

/**
 * 修改薪酬组
 */
public final class BizDataRecordUpdatePayRollGrpOp extends SWCDataBaseOp {

    /**
     * 日志对象
     */
    public static final Log log = LogFactory.getLog(BizDataRecordUpdatePayRollGrpOp.class);

    /**
     * 薪酬组更新时，每次查询多少条数据
     */
    private static final int bizDataQuerySize = 500;

    /**
     * Loading payrollgroup and assignment makes payrollgroup.number and assignment.id readable;
     * bizdataaccesstpl supplies the item group id; the adminorg is read through the listed
     * empposorgrel path.
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        e.getFieldKeys().add("payrollgroup");
        e.getFieldKeys().add("identifynumber");
        e.getFieldKeys().add("startdate");
        e.getFieldKeys().add("modifier");
        e.getFieldKeys().add("modifytime");
        e.getFieldKeys().add("bizitem");
        e.getFieldKeys().add("datasources");
        e.getFieldKeys().add("id");
        e.getFieldKeys().add("status");
        e.getFieldKeys().add("usagecount");
        e.getFieldKeys().add("description");
        e.getFieldKeys().add("assignment");
        e.getFieldKeys().add("bizdataaccesstpl");
        e.getFieldKeys().add("empposorgrel.adminorg.id");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new BizDataUpdatePayRollGrpValidator());
    }

    /**
     * Runs for every operation key, with no check on which operation triggered it.
     */
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        DynamicObject[] dataEntities = e.getDataEntities();
        updatePayrollGroup(dataEntities);
    }

    /**
     * Runs after the transaction step. It returns early when there are no entities or when the
     * helper returns null. Otherwise it passes the reloaded business data to the retro event check
     * with the code "5".
     */
    @Override
    public void endOperationTransaction(EndOperationTransactionArgs args) {
        DynamicObject[] dataEntities = args.getDataEntities();
        if (dataEntities == null || dataEntities.length == 0) {
            return;
        }

        List<DynamicObject> bizDataByRecordIdList = BizDataModifyRecHelper.getBizDataObjsByRecordIds(dataEntities);
        if (bizDataByRecordIdList == null) {
            return;
        }
        BizDataNewServiceHelper.checkAndCreateRetroEventForSaveBizData(
            bizDataByRecordIdList.toArray(new DynamicObject[bizDataByRecordIdList.size()]),
            "5");
    }

    /**
     * 更新薪酬组,并写入薪酬组变更记录
     *
     */
    private void updatePayrollGroup(DynamicObject[] dataEntities) {
        String description = getOption().getVariableValue("updateMsg", null);
        String payRollGroupIdStr = getOption()
            .getVariableValue("payRollGroupId", null);
        String payRollGroupNumber = getOption()
            .getVariableValue("payRollGroupNumber", null);
        // Without a payRollGroupId option, the method returns silently: no record or non-recurring
        // row is changed and no modify record is written.
        if (payRollGroupIdStr == null) {
            return;
        }
        Long payRollGroupId = null;
        // A non-numeric id aborts the operation with a KDBizException that carries only the parse
        // error message.
        try {
            payRollGroupId = Long.parseLong(payRollGroupIdStr);
        } catch (Exception e) {
            throw new KDBizException(e.getMessage());
        }
        long userId = RequestContext.get().getCurrUserId();
        Date date = new Date();
        List<Long> recordIdList = new ArrayList<>(dataEntities.length);
        // 修改记录实体
        List<BizDataModifyRecEntity> dataModifyRecs = new ArrayList<>(10);
        BizDataModifyRecEntity dataModifyRec = null;
        for (DynamicObject data : dataEntities) {
            dataModifyRec = new BizDataModifyRecEntity();
            dataModifyRec.setAssignmentId(data.getLong("assignment.id"));
            dataModifyRec.setAdminOrgId(data.getLong("empposorgrel.adminorg.id"));
            dataModifyRec.setBizDataNum(data.getString("identifynumber"));
            dataModifyRec.setUpdateField(BizDataUpdateFieldEnum.PAYROLLGRP.getCode());
            // The old group number must be read before the new group id is set below; afterUpdate
            // is the number passed in the options, not a value looked up from the new id.
            String payrollgrpNumber = data.getString("payrollgroup.number");
            dataModifyRec.setBeforeUpdate(payrollgrpNumber);
            dataModifyRec.setAfterUpdate(payRollGroupNumber);
            dataModifyRec.setDescription(description);
            dataModifyRec.setDataSources(data.getString("datasources"));
            dataModifyRec.setOperate(BizDataOperateEnum.OPERATE_CAL_UPDATE_GRP.getCode());
            dataModifyRec.setDataId(data.getLong("id"));
            dataModifyRec.setModelType("2");
            dataModifyRec.setBizItemGroupId(data.getLong("bizdataaccesstpl.id"));
            dataModifyRecs.add(dataModifyRec);
            // The payroll group is set by id, while the modify record above stores group numbers.
            data.set("payrollgroup", payRollGroupId);
            data.set("modifier", userId);
            data.set("modifytime", date);
            recordIdList.add(data.getLong("id"));
        }
        long currentTime = System.currentTimeMillis();
        SWCDataServiceHelper bizDataHelper = new SWCDataServiceHelper("hsas_nonrecurbizdata");
        bizDataHelper.update(dataEntities);
        // recordIdList is non-empty whenever at least one entity was passed in.
        if (recordIdList.size() > 0) {
            log.info("BizDataRecordUpdatePayRollGrpOp recordId size is:{}", recordIdList.size());
            this.updateNonRecurbizData(recordIdList, payRollGroupId, userId, date);
        }

        long currentTime2 = System.currentTimeMillis();
        log.info("BizDataRecordUpdatePayRollGrpOp updata HSAS_NONRECURBIZDATA total use time:{}",
            currentTime2 - currentTime);
        // The modify records are saved only after both updates have run, so a failure in either
        // update leaves no modify record.
        BizDataModifyRecHelper.saveBizDataModifyRec(dataModifyRecs);
        log.info("BizDataRecordUpdatePayRollGrpOp save record total use time:{}",
            System.currentTimeMillis() - currentTime2);
    }

    /**
     * 更新
     * 
     * @param recordIdList
     * @param payRollGroupId
     * @param userId
     * @param currentDate
     */
    private void updateNonRecurbizData(List<Long> recordIdList, Long payRollGroupId, long userId, Date currentDate) {
        SWCDataServiceHelper dataHelper = new SWCDataServiceHelper("hsas_nonrecurbizdata");
        // The set is flushed each time it reaches 500 ids and is then cleared. For example, 1203
        // distinct ids give batches of 500 and 500, plus a remainder of 203 handled after the
        // loop. Duplicate ids collapse in the set, so a batch can cover more than 500 list
        // entries.
        Set<Long> bizDataRecordIdSet = new HashSet<>(bizDataQuerySize);
        for (Long bizDataRecordId : recordIdList) {
            bizDataRecordIdSet.add(bizDataRecordId);
            if (bizDataRecordIdSet.size() == bizDataQuerySize) {
                long startTime = System.currentTimeMillis();
                updateNonBizData(bizDataRecordIdSet, dataHelper, payRollGroupId, userId, currentDate);
                log.info("BizDataRecordUpdatePayRollGrpOp updateBsedNonrecurData cycle use time:{}",
                    System.currentTimeMillis() - startTime);
                bizDataRecordIdSet.clear();
            }
        }
        long startTime = System.currentTimeMillis();
        // Handles the last, partial batch. When the id count is an exact multiple of 500, the set
        // is already empty and this call is skipped; the log then reports a size of 0.
        if (bizDataRecordIdSet != null && bizDataRecordIdSet.size() > 0) {
            updateNonBizData(bizDataRecordIdSet, dataHelper, payRollGroupId, userId, currentDate);
        }
        log.info("BizDataRecordUpdatePayRollGrpOp updateBsedNonrecurData use time:{}, size:{}",
            System.currentTimeMillis() - startTime, bizDataRecordIdSet.size());
    }

    /**
     * 按业务数据记录更新非经常性业务数据的薪酬组
     * 
     * @param bizDataRecordIdSet
     * @param dataHelper
     * @param payrollgroupId
     * @param userId
     * @param currentDate
     */
    private void updateNonBizData(Set<Long> bizDataRecordIdSet, SWCDataServiceHelper dataHelper, Long payrollgroupId,
        long userId, Date currentDate) {
        QFilter filter = new QFilter("bizdatarecord", "in", bizDataRecordIdSet);
        // Only payrollgroup, modifier and modifytime are queried. The update writes these three
        // fields back for every row linked to the batch's records.
        DynamicObject[] nonRecurDatas = dataHelper.query("payrollgroup, modifier, modifytime", new QFilter[]{filter});
        if (nonRecurDatas == null || nonRecurDatas.length == 0) {
            return;
        }
        for (DynamicObject nonRecurObj : nonRecurDatas) {
            nonRecurObj.set("payrollgroup", payrollgroupId);
            nonRecurObj.set("modifier", userId);
            nonRecurObj.set("modifytime", currentDate);
        }
        dataHelper.update(nonRecurDatas);
    }
}
