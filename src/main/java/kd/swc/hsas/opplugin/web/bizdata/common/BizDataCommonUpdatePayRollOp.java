/*
 * Changes the payroll group of each selected business-data row to one group supplied through
 * operation options, and writes a modification record for every changed row. The requested fields
 * are loaded first and the payroll-update validator checks the rows. The transaction start then
 * sets the new group, updates the rows and saves the records. After the transaction, the saved
 * rows are passed to a helper that checks for and creates retro events. If no payroll group id is
 * supplied, nothing is changed or recorded.
 */
package kd.swc.hsas.opplugin.web.bizdata.common;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.swc.hsas.business.bizdata.entity.BizDataModifyRecEntity;
import kd.swc.hsas.business.bizdata.service.BizDataModifyRecHelper;
import kd.swc.hsas.business.bizdata.service.BizDataNewServiceHelper;
import kd.swc.hsas.opplugin.validator.bizdata.BizDataCommonUpdatePayRollValidator;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.enums.BizDataOperateEnum;
import kd.swc.hsbp.common.enums.BizDataUpdateFieldEnum;
import kd.swc.hsbp.opplugin.web.SWCDataBaseOp;

public final class BizDataCommonUpdatePayRollOp extends SWCDataBaseOp {
    public static final Log log = LogFactory.getLog(BizDataCommonUpdatePayRollOp.class);

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs event) {
        // These fields must be loaded for the later reads to return data; assignment and admin org
        // ids are copied into each modification record.
        event.getFieldKeys().add("identifynumber");
        event.getFieldKeys().add("startdate");
        event.getFieldKeys().add("enddate");
        event.getFieldKeys().add("payrollgroup");
        event.getFieldKeys().add("modifytime");
        event.getFieldKeys().add("modifier");
        event.getFieldKeys().add("bizitem");
        event.getFieldKeys().add("datasources");
        event.getFieldKeys().add("id");
        event.getFieldKeys().add("usagecount");
        event.getFieldKeys().add("status");
        event.getFieldKeys().add("description");

        event.getFieldKeys().add("assignment.id");
        event.getFieldKeys().add("empposorgrel.adminorg.id");
    }
    @Override
    public void onAddValidators(AddValidatorsEventArgs e){
        super.onAddValidators(e);
        e.addValidator(new BizDataCommonUpdatePayRollValidator());
    }

    /**
     * The rows are updated and their records saved inside the operation transaction.
     */
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        DynamicObject[] dataEntities = e.getDataEntities();
        updatePayrollGroup(dataEntities);
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs args) {
        DynamicObject[] dataEntities = args.getDataEntities();
        // A null or empty batch skips the retro-event check.
        if (dataEntities == null || dataEntities.length == 0) {
            return;
        }
        // The code "5" is passed to the helper unchanged.
        BizDataNewServiceHelper.checkAndCreateRetroEventForSaveBizData(dataEntities,"5");
    }

    private void updatePayrollGroup(DynamicObject[] dataEntities) {
        // These option values come from the caller; only a missing group id stops the update,
        // while a missing message or number is stored as null.
        String description = (String) getOption().getVariableValue("updateMsg", null);
        String payRollGroupIdStr = (String) getOption().getVariableValue("payRollGroupId", null);
        String payRollGroupNumber = (String) getOption().getVariableValue("payRollGroupNumber", null);

        if (payRollGroupIdStr == null) {
            return;
        }
        Long payRollGroupId = null;
        // A value such as "abc" throws NumberFormatException, which becomes a KDBizException
        // carrying the same message and aborts the operation.
        try {
            payRollGroupId = Long.parseLong(payRollGroupIdStr);
        } catch (Exception e) {
            throw new KDBizException(e.getMessage());
        }
        // One user id and one timestamp are shared by every row in the batch.
        long userId = RequestContext.get().getCurrUserId();
        Date date = new Date();
        List<BizDataModifyRecEntity> dataModifyRecs = new ArrayList<>(10);
        BizDataModifyRecEntity dataModifyRec = null;
        for (DynamicObject data : dataEntities) {
            dataModifyRec = new BizDataModifyRecEntity();
            dataModifyRec.setAssignmentId(data.getLong("assignment.id"));
            dataModifyRec.setAdminOrgId(data.getLong("empposorgrel.adminorg.id"));
            dataModifyRec.setBizDataNum(data.getString("identifynumber"));
            dataModifyRec.setBizItemId(data.getLong("bizitem.id"));
            dataModifyRec.setUpdateField(BizDataUpdateFieldEnum.PAYROLLGRP.getCode());
            //修改前
            String payrollgrpNumber = data.getString("payrollgroup.number");
            dataModifyRec.setBeforeUpdate(payrollgrpNumber);
            // The new value comes from the option number and is not read back from the group the
            // id points to.
            dataModifyRec.setAfterUpdate(payRollGroupNumber);
            dataModifyRec.setDescription(description);
            dataModifyRec.setDataSources(data.getString("datasources"));
            dataModifyRec.setOperate(BizDataOperateEnum.OPERATE_CAL_UPDATE_GRP.getCode());
            dataModifyRec.setDataId(data.getLong("id"));
            dataModifyRec.setModelType("1");
            dataModifyRecs.add(dataModifyRec);

            // The group is set by id, so all rows get the same group.
            data.set("payrollgroup", payRollGroupId);
            data.set("modifier", userId);
            data.set("modifytime", date);
        }

        long currentTime = System.currentTimeMillis();
        //更新数据
        SWCDataServiceHelper bizDataHelper = new SWCDataServiceHelper("hsas_nonrecurbizdata");
        bizDataHelper.update(dataEntities);
        // Reloads references such as payrollgroup for the new ids. All rows are treated as the
        // same entity type as the first row.
        BusinessDataReader.loadRefence(dataEntities, dataEntities[0].getDataEntityType());
        long currentTime2 = System.currentTimeMillis();
        log.info("NonRecurBizDataUpdatePayRollOp updata HSAS_NONRECURBIZDATA total use time:{}", (currentTime2 - currentTime));

        //保存修改历史记录
        BizDataModifyRecHelper.saveBizDataModifyRec(dataModifyRecs);
        log.info("NonRecurBizDataUpdatePayRollOp save record total use time:{}", (System.currentTimeMillis() - currentTime2));
    }
}
