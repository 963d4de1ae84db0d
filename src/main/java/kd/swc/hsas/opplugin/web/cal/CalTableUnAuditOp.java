/*
 * Reverses the audit of payroll persons that belong to one calculation task. Before the
 * transaction, the first selected row supplies the task, and persons whose business data
 * generation status is "2" are dropped. When tax calculation is enabled for the task, the tax
 * source data is set back to new through the tax service. The remaining persons are then
 * un-audited by HSASCalListService inside a required transaction, together with any allotted
 * result ids from the option. endOperationTransaction queues a transfer task of type audit, and
 * afterExecuteOperationTransaction refreshes each distinct task's status under lock.
 */
package kd.swc.hsas.opplugin.web.cal;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.swc.hsas.business.cal.service.HSASCalListService;
import kd.swc.hsas.business.genbizdata.GenBizDataService;
import kd.swc.hsas.opplugin.validator.cal.CalTableUnAuditValidator;
import kd.swc.hsbp.business.cal.helper.PayrollTaskHelper;
import kd.swc.hsbp.business.taxservice.TaxCalServiceHelper;
import kd.swc.hsbp.business.trans.TransCaltableCommonHelper;
import kd.swc.hsbp.common.enums.TaxDataBizStatusEnum;
import kd.swc.hsbp.common.util.SWCListUtils;
import kd.swc.hsbp.common.util.SWCMServiceUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.opplugin.web.SWCDataBaseOp;

public final class CalTableUnAuditOp extends SWCDataBaseOp {
    private static final Log log = LogFactory.getLog(CalTableUnAuditOp.class);

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("employee");
        fieldKeys.add("calstatus");
        fieldKeys.add("paystatus");
        fieldKeys.add("salaryfile");
        fieldKeys.add("allotstatus");
        fieldKeys.add("caltask");
        fieldKeys.add("onholdstatus");
        fieldKeys.add("taxstatus");
        fieldKeys.add("salarystatus");
        fieldKeys.add("bizdatagenstatus");
        fieldKeys.add("caltask.id");
        fieldKeys.add("calresultid");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new CalTableUnAuditValidator());
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        DynamicObject[] checkedDyObjs = e.getDataEntities();
        // The first row stands for all rows: its task id, country and pay date are used for every
        // selected person.
        DynamicObject calPerson = checkedDyObjs[0];
        String appId = getCheckRightAppId("/UHMBBGZQ65X");
        long taskId = calPerson.getLong("caltask.id");

        OperateOption options = this.getOption();
        // allotCalResultIdList is an optional comma-separated option value; when it is empty or
        // missing, allotCalResultIds stays null, and for example "11,12" gives the strings "11"
        // and "12".
        String allotCalResultIdListStr = options.getVariableValue("allotCalResultIdList");
        String[] allotCalResultIds = null;
        if (SWCStringUtils.isNotEmpty(allotCalResultIdListStr)){
            allotCalResultIds = allotCalResultIdListStr.split(",");
        }


        HSASCalListService calService = new HSASCalListService();
        Boolean taxCalEnableStatus = TaxCalServiceHelper.getTaxCalEnableStatusByTaskId(taskId);
        List<Long> personIdList=new ArrayList<>(checkedDyObjs.length);
        for (DynamicObject checkedDyObj : checkedDyObjs) {
            personIdList.add(checkedDyObj.getLong("id"));
        }

        GenBizDataService service=new GenBizDataService();
        // If the service returns no person objects, the method returns early, and neither the tax
        // update nor the un-audit happens for any row.
        List<DynamicObject> calPersonObjs = service.getCalPersonObjs(personIdList, "47162f66000000ac", appId);
        if(SWCListUtils.isEmpty(calPersonObjs)){
            return;
        }

        // 业务数据生成状态为“2”的人员不反审核
        List<Long> invalidPersonIdList = calPersonObjs.stream().filter(calPersonObj -> SWCStringUtils.equals(calPersonObj.getString("bizdatagenstatus"), "2"))
            .map(single -> single.getLong("id")).collect(Collectors.toList());
        // From here, personIdList holds only the persons allowed to be un-audited, and it drives
        // both the tax call and the row filter below.
        personIdList.removeAll(invalidPersonIdList);


        if(taxCalEnableStatus){
            String langeCode = options.getVariableValue("langCode");
            Long countryId = calPerson.getLong("caltask.country.id");
            Date payDate = calPerson.getDate("caltask.payDate");
            //更新源数据状态
            callTaxService(personIdList,String.valueOf(countryId),langeCode,payDate);
        }

        List<DynamicObject> validPersonObjList=Lists.newArrayListWithExpectedSize(checkedDyObjs.length);
        // Selects the rows whose id is still in personIdList, keeping their original order.
        for (DynamicObject checkedDyObj : checkedDyObjs) {
            long personId = checkedDyObj.getLong("id");
            if(personIdList.contains(personId)){
                validPersonObjList.add(checkedDyObj);
            }
        }

        // The un-audit runs under TX.required; any exception is logged, marks the transaction for
        // rollback and is rethrown, and close always runs in finally.
        TXHandle txHandle = TX.required();
        try {
            long startTime = System.currentTimeMillis();
            calService.doUnAudit(validPersonObjList.toArray(new DynamicObject[validPersonObjList.size()]),
                allotCalResultIds, taxCalEnableStatus);
            log.info("{}反审核时修改数据库耗时：{}", RequestContext.get().getTraceId(), System.currentTimeMillis() - startTime);
        } catch (Exception exception) {
            log.error("unAudit error,", exception);
            txHandle.markRollback();
            throw exception;
        } finally {
            txHandle.close();
        }
    }
    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);
        DynamicObject[] dataEntitys = e.getDataEntities();
        // A set of task ids makes each task's status refresh run once.
        Set<Long> taskIdSet = Arrays.stream(dataEntitys)
                .map(dataEntity -> dataEntity.getLong("caltask.id"))
                .collect(Collectors.toSet());
        for (Long taskId : taskIdSet) {
            PayrollTaskHelper.updateCalPayRollTaskStatusWithLock(taskId);
        }
    }

    /**
     * Builds the argument map for the tax service's updateSrcDataStatus: srcType "1", the
     * language, the pay date, the new status code, the country id as a string and the person ids
     * under data. The service's reply is returned cast to a map.
     */
    private Map<String, Object> callTaxService(List<Long> rows, String countryId, String langeCode, Date payDate) {
        Map<String, Object> param = new HashMap<>();
        param.put("srcType","1");
        param.put("langCode",langeCode);
        param.put("payDate",payDate);
        param.put("status",TaxDataBizStatusEnum.NEW.getCode());
        param.put("country", countryId);
        param.put("data",rows);

        return (Map<String, Object>) SWCMServiceUtils.invokeSITService("sitcs", "IndividualTaxCalService", "updateSrcDataStatus", new Object[] { param });
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        DynamicObject[] checkedDyObjs = e.getDataEntities();
        DynamicObject calPerson = checkedDyObjs[0];
        // Again only the first row's task is used, and a single transfer task with action audit is
        // queued for it.
        long taskId = calPerson.getLong("caltask.id");
        TransCaltableCommonHelper.addTransTask(taskId,"audit");

    }
}
