/*
 * Clears the pay details of the selected payroll persons. Each person's pay status is reset to not
 * created. Persons who need pay details and whose salary slip is released have the slip recovered
 * through the payroll service, with one call per calculation task. The queried pay details of the
 * persons whose recovery did not fail are then abandoned or deleted, and those persons are updated.
 * The validators registered in onAddValidators run before the transaction, and all the work
 * happens in beginOperationTransaction, so slip recovery, pay detail removal and the person update
 * share one transaction. Recovery failures are reported per person as error entries on the
 * operation result.
 */
package kd.swc.hsas.opplugin.web.cal;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.entity.validate.ValidationErrorInfo;
import kd.sdk.swc.hsas.business.helper.HSASPayrollServiceHelper;
import kd.swc.hsas.business.cal.service.HSASCalListService;
import kd.swc.hsas.opplugin.validator.cal.CalTableDeletePayDetailValidator;
import kd.swc.hsas.opplugin.validator.cal.RetroCalValidator;
import kd.swc.hsas.opplugin.validator.cal.SchemeAfterCalValidator;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.enums.PayStateEnum;
import kd.swc.hsbp.common.enums.ReleaseStateEnum;

import org.apache.commons.collections.MapUtils;

/**
 * 删除发放明细：恢复已发布的工资条，再作废及删除发放明细
 */
public final class CalTableDeletePayDetailOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // Loads the fields that beginOperationTransaction reads: caltask.id groups persons by
        // task, and isneedpaydetail together with salarystatus decides whether a slip is
        // recovered.
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("calmainid");
        fieldKeys.add("paystatus");
        fieldKeys.add("calstatus");
        fieldKeys.add("calresultid");
        fieldKeys.add("salarystatus");
        fieldKeys.add("salaryfile.number");
        fieldKeys.add("caltask.id");
        fieldKeys.add("onholdstatus");
        fieldKeys.add("isneedpaydetail");
        fieldKeys.add("salarystatus");

    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new RetroCalValidator());
        e.addValidator(new SchemeAfterCalValidator());
        e.addValidator(new CalTableDeletePayDetailValidator());
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        DynamicObject[] dataEntities = e.getDataEntities();
        // Every selected person id goes into the set used for the pay detail query. The map keeps,
        // per calculation task id, only persons that need pay details and whose slip is released;
        // for example, persons 1 and 2 on task 10 and person 3 on task 20 give {10:[1,2], 20:[3]}.
        Set<Long> calPersonDeleteIds = new HashSet<>(dataEntities.length);
        Map<Long,List<Long>> calPersonReCoverIdMap=new HashMap<>(16);
        for (DynamicObject data : dataEntities) {
            data.set("paystatus", PayStateEnum.UNCREATE.getCode());
            Long id = data.getLong("id");
            calPersonDeleteIds.add(id);
            if(data.getBoolean("isneedpaydetail") && ReleaseStateEnum.RELEASED.getCode().equals(data.getString("salarystatus"))){
                Long calTaskId = data.getLong("caltask.id");
                // getOrDefault followed by put creates the list the first time a task is seen and
                // reuses it for later persons of the same task.
                List<Long> calPersonReCoverId = calPersonReCoverIdMap.getOrDefault(calTaskId,new ArrayList<>(16));
                calPersonReCoverId.add(id);
                calPersonReCoverIdMap.put(calTaskId,calPersonReCoverId);
            }
        }
        HSASCalListService service = new HSASCalListService();
        // The pay details are queried once and serve both the bank card check below and the final
        // abandon or delete step.
        DynamicObject[] payDetails = service.queryPayDetailsForDelete(calPersonDeleteIds);
        // 必须绑定银行卡但未绑定银行卡的计薪人员不恢复工资条
        if(!calPersonReCoverIdMap.isEmpty()){
            Set<Long> noCardCalPersonIds = new HashSet<>(16);
            for(DynamicObject payDetail : payDetails){
                // A pay detail with ismustbankcard true and a perbankcard id of 0 marks its
                // calpersonid as having no bound card.
                if(payDetail.getBoolean("ismustbankcard") && payDetail.getLong("perbankcard.id") == 0){
                    noCardCalPersonIds.add(payDetail.getLong("calpersonid"));
                }
            }
            if(!noCardCalPersonIds.isEmpty()){
                // Removing these ids from every task list and then dropping the lists left empty
                // means no recovery call is made for a task whose persons all lack a card.
                calPersonReCoverIdMap.values().forEach(ids -> ids.removeAll(noCardCalPersonIds));
                calPersonReCoverIdMap.entrySet().removeIf(entry -> entry.getValue().isEmpty());
            }
        }
        if(!calPersonReCoverIdMap.isEmpty()){
            calPersonReCoverIdMap.forEach((calTaskId,calPersonIds)->{
                Map<String,Object> param = new HashMap<>(16);
                param.put("calTaskId",calTaskId);
                param.put("calPersonIdList",calPersonIds);
                // Each recovery call gets the task id, that task's remaining person ids and
                // isAddMutex set to false.
                param.put("isAddMutex",Boolean.FALSE);
                Map<String,Object> resultMap = HSASPayrollServiceHelper.recoverSalarySlipForSync(param);
                // A null result or a false success flag counts as failure for the whole task: each
                // person in the task's list gets an error entry carrying the result's message and
                // is taken out of calPersonDeleteIds.
                if(resultMap==null || !MapUtils.getBoolean(resultMap,"success")){
                    for(Long calPersonId : calPersonIds){
                        setErrorMsg(MapUtils.getString(resultMap,"message"),calPersonId);
                        calPersonIds.forEach(calPersonDeleteIds::remove);
                    }
                }else{
                    // When the call as a whole succeeds, each entry under data carries its own
                    // success flag; only entries whose flag is false add an error for their
                    // calPersonId and remove that id from calPersonDeleteIds.
                    List<Map<String,Object>> dataList = (List<Map<String, Object>>) resultMap.get("data");
                    if(dataList!=null && !dataList.isEmpty()){
                        for(Map<String,Object> dataResult : dataList){
                            if(!MapUtils.getBoolean(dataResult,"success")){
                                Long calPersonId = MapUtils.getLong(dataResult,"calPersonId");
                                setErrorMsg(MapUtils.getString(dataResult,"message"),calPersonId);
                                calPersonDeleteIds.remove(calPersonId);
                            }
                        }
                    }
                }
            });
        }
        // 作废或删除发放明细
        List<DynamicObject> remainPayDetails = new ArrayList<>(payDetails.length);
        for (DynamicObject payDetail : payDetails) {
            if (calPersonDeleteIds.contains(payDetail.getLong("calpersonid"))) {
                remainPayDetails.add(payDetail);
            }
        }
        service.deleteAndAbandonedPayDetailByCalPersonDeleteDetail(remainPayDetails.toArray(new DynamicObject[0]));
        // 保存计薪人员
        SWCDataServiceHelper calPersonHelper = new SWCDataServiceHelper("hsas_calperson");
        // Writes the reset paystatus of the persons whose slip recovery did not fail to hsas_calperson.
        List<DynamicObject> remainCalPersons = new ArrayList<>(dataEntities.length);
        for (DynamicObject data : dataEntities) {
            if (calPersonDeleteIds.contains(data.getLong("id"))) {
                remainCalPersons.add(data);
            }
        }
        calPersonHelper.update(remainCalPersons.toArray(new DynamicObject[0]));
    }

    /**
     * Adds an error-level entry keyed by the person id to the operation result, so the affected
     * row is shown with the service's message.
     */
    private void setErrorMsg(String message,Long id){
        ValidationErrorInfo validationErrorInfo = new ValidationErrorInfo();
        validationErrorInfo.setMessage(message);
        validationErrorInfo.setPkValue(id);
        validationErrorInfo.setErrorLevel(ErrorLevel.Error.toString());
        this.operationResult.addErrorInfo(validationErrorInfo);
    }
}
