/*
 * Rejects business data rows. For the "donothing_reject" operation, each row gets status R, the
 * reason from the options, the current user and the time. The rows are then written to the
 * recurring or non-recurring table, depending on the isRecur option. Rows whose datasources value
 * is "3" are also sent in one batch to the hpdi service method updateBizData. Afterwards, a
 * status-change modification record is saved for every row in the batch.
 */
package kd.swc.hsas.opplugin.web.bizdata.nonrecurbizdata;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.swc.hsas.business.bizdata.entity.BizDataModifyRecEntity;
import kd.swc.hsas.business.bizdata.service.BizDataModifyRecHelper;
import kd.swc.hsas.opplugin.validator.bizdata.nonrecurbizdata.NonRecurBizDataRejectValidator;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.enums.BizDataNewStatusEnum;
import kd.swc.hsbp.common.enums.BizDataOperateEnum;
import kd.swc.hsbp.common.enums.BizDataStatusEnum;
import kd.swc.hsbp.common.enums.BizDataUpdateFieldEnum;
import kd.swc.hsbp.common.util.SWCMServiceUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.opplugin.web.SWCDataBaseOp;

public final class NonRecurBizDataRejectOp extends SWCDataBaseOp {

    private static final Log log = LogFactory.getLog(NonRecurBizDataRejectOp.class);

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs event) {
        // Every field read or written below must be loaded here, including the nested ids that are
        // copied into the service parameters and the records.
        event.getFieldKeys().add("status");
        event.getFieldKeys().add("datasources");
        event.getFieldKeys().add("usagecount");
        event.getFieldKeys().add("identifynumber");
        event.getFieldKeys().add("opreason");
        event.getFieldKeys().add("modifier");
        event.getFieldKeys().add("modifytime");

        event.getFieldKeys().add("bizitem.id");
        event.getFieldKeys().add("salaryfile.id");

        event.getFieldKeys().add("assignment.id");
        event.getFieldKeys().add("empposorgrel.adminorg.id");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs event) {
        // Registers the reject validator, which filters rows before the transaction starts.
        event.addValidator(new NonRecurBizDataRejectValidator());
    }

    public void beginOperationTransaction(BeginOperationTransactionArgs event) {
        // The rows are rejected first, then the records are saved. Records are written for every
        // row whatever the operation key is.
        doBizDataRejectOp(event);
        saveBizDataModifyRecord(event.getDataEntities());
    }

    /**
     * 业务数据驳回操作
     */
    private void doBizDataRejectOp(BeginOperationTransactionArgs event) {
        String operationKey = event.getOperationKey();
        DynamicObject[] dataEntities = event.getDataEntities();
        // No default is given, so a missing reason stores null on the row. Only an isRecur value
        // of exactly "Y" selects the recurring table.
        String opreason = (String) getOption().getVariableValue("opreason");
        String isRecur = (String) getOption().getVariableValue("isRecur");
        long userId = RequestContext.get().getCurrUserId();
        Date date = new Date();

        // Any other operation key leaves the rows unchanged here.
        if (SWCStringUtils.equals("donothing_reject", operationKey)) {
            List<Long> rejectIdList = Arrays.stream(dataEntities).map(data -> data.getLong("id")).collect(Collectors.toList());
            this.bizDataRejectExecuteEvent(rejectIdList, dataEntities, opreason, userId, date,isRecur);
        }

    }
    /**
     * 将数据置为驳回状态并更新，数据来源为3时回写hpdi业务数据状态
     */
    private void bizDataRejectExecuteEvent(List<Long> rejectIdList, DynamicObject[] dataEntities, String opreason, long userId, Date date,String isRecur) {
        // Holds one parameter map per row whose data source is "3". For example, three rows with
        // only one such row produce a single map.
        List<Map<String, Object>> paramList = new ArrayList<>(dataEntities.length);
        for (DynamicObject data : dataEntities) {
            data.set("status", "R");

            data.set("opreason", opreason);
            data.set("modifier", userId);
            data.set("modifytime", date);
            String dataSources = data.getString("datasources");

            // Only these rows are reported to hpdi; every row is still rejected and updated
            // locally.
            if (SWCStringUtils.equals(dataSources, "3")) {
                Map<String, Object> paramMap = new HashMap<>(16);
                paramMap.put("bizdatacode", data.getString("identifynumber"));
                paramMap.put("bizitem", data.getLong("bizitem.id"));
                paramMap.put("modeltype", "1");
                paramMap.put("operate", BizDataOperateEnum.OPERATE_REJECT.getCode());
                paramMap.put("status", BizDataStatusEnum.SALARY_REJECT.getCode());
                paramMap.put("description", opreason);
                paramMap.put("modifier", userId);
                paramList.add(paramMap);
            }

        }
        // Defaults to hsas_nonrecurbizdata; a null or any other isRecur value keeps that default.
        SWCDataServiceHelper bizDataHelper=new SWCDataServiceHelper("hsas_nonrecurbizdata");
        if(SWCStringUtils.equals(isRecur,"Y")){
            bizDataHelper = new SWCDataServiceHelper("hsas_recurbizdata");
        }
        // Local rows are updated before the external service is called.
        bizDataHelper.update(dataEntities);
        // 调用hpdi业务数据服务
        if (paramList.size() > 0) {
            Map<String, Object> result;
            result = (Map<String, Object>)SWCMServiceUtils.invokeSWCService("hpdi"
                    , "IHPDIBizDataService", "updateBizData", new Object[] {paramList});
            log.info("IHPDIBizDataService updateBizData is:{}", result);
        }
    }
    private void saveBizDataModifyRecord(DynamicObject[] dataEntities) {

        // A missing reason is stored as " " here, while the reject step above stores null for the
        // same missing option.
        String description = (String) getOption().getVariableValue("opreason", " ");
        List<BizDataModifyRecEntity> dataModifyRecs = new ArrayList<>(10);
        BizDataModifyRecEntity dataModifyRec = null;
        for(DynamicObject data : dataEntities){
            dataModifyRec = new BizDataModifyRecEntity();
            dataModifyRec.setAssignmentId(data.getLong("assignment.id"));
            dataModifyRec.setAdminOrgId(data.getLong("empposorgrel.adminorg.id"));
            dataModifyRec.setBizDataNum(data.getString("identifynumber"));
            dataModifyRec.setBizItemId(data.getLong("bizitem.id"));
            dataModifyRec.setUpdateField(BizDataUpdateFieldEnum.STATUS.getCode());
            // Before and after values are fixed descriptions from the enum and are not read from
            // the row's earlier status.
            dataModifyRec.setBeforeUpdate(BizDataNewStatusEnum.AVAILABLE.getDesc());
            dataModifyRec.setAfterUpdate(BizDataNewStatusEnum.REJECTED.getDesc());
            dataModifyRec.setDescription(description);
            dataModifyRec.setDataSources(data.getString("datasources"));
            dataModifyRec.setOperate(BizDataOperateEnum.OPERATE_REJECT.getCode());
            dataModifyRec.setDataId(data.getLong("id"));
            // The model type "1" matches the modeltype sent to hpdi.
            dataModifyRec.setModelType("1");
            dataModifyRecs.add(dataModifyRec);
        }
        //保存修改历史记录
        BizDataModifyRecHelper.saveBizDataModifyRec(dataModifyRecs);
    }
}
