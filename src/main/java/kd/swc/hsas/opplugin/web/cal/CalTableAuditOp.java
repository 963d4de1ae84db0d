/*
 * Audits payroll calculation records. Whether tax calculation is on, the language, and the
 * needCreate flag are read from operation variables when the caller provides them; otherwise they
 * fall back to defaults. If tax calculation is on, a remote tax service is asked, before the
 * transaction, to mark the source tax data of the selected rows as exported. Inside the
 * transaction, HSASCalListService.doAudit does the audit, and at its end an "audit" trans task is
 * added for each task. After commit, each distinct task's status is recomputed. The rows are
 * handled per task: a task's first record gives the tax switch, country and pay date of its rows.
 */
package kd.swc.hsas.opplugin.web.cal;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.swc.hsas.business.cal.service.HSASCalListService;
import kd.swc.hsas.opplugin.validator.cal.CalTableAuditValidator;
import kd.swc.hsbp.business.cal.helper.PayrollTaskHelper;
import kd.swc.hsbp.business.taxservice.TaxCalServiceHelper;
import kd.swc.hsbp.business.trans.TransCaltableCommonHelper;
import kd.swc.hsbp.common.enums.TaxDataBizStatusEnum;
import kd.swc.hsbp.common.util.SWCMServiceUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.opplugin.web.SWCDataBaseOp;

/**
 * @Description 薪资核算单据审核操作插件
 */
public final class CalTableAuditOp extends SWCDataBaseOp {

    private static final Log log = LogFactory.getLog(CalTableAuditOp.class);

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("calstatus");
        fieldKeys.add("paystatus");
        fieldKeys.add("salaryfile");
        fieldKeys.add("caltask");
        fieldKeys.add("onholdstatus");
        fieldKeys.add("taxstatus");
        fieldKeys.add("caltask.id");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new CalTableAuditValidator());
    }

    /**
     * Runs before the transaction opens, so the remote tax status update is not part of the
     * audit's database transaction.
     */
    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs args) {
        DynamicObject[] checkedDyObjs = args.getDataEntities();
        Map<Long, List<DynamicObject>> taskGroups = groupByTask(checkedDyObjs);
        // The first record of each task decides the tax switch, the country and the pay date for
        // that task's rows.
        for (List<DynamicObject> group : taskGroups.values()) {
            DynamicObject calPerson = group.get(0);
            String taxCalEnableStatus = getOpenTaxCalSafe(calPerson);
            // Only the exact string "1" counts as enabled. Any other value skips the tax service call.
            if ("1".equals(taxCalEnableStatus)) {
                List<Long> rows = new ArrayList<>(10);
                for (DynamicObject checkedDyObj : group) {
                    rows.add(checkedDyObj.getLong("id"));
                }

                String langeCode = getLangCodeSafe();
                Long countryId = calPerson.getLong("caltask.country.id");
                Date payDate = calPerson.getDate("caltask.payDate");

                callTaxService(rows, String.valueOf(countryId), langeCode, payDate);
            }
        }
    }


    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        DynamicObject[] checkedDyObjs = e.getDataEntities();
        Map<Long, List<DynamicObject>> taskGroups = groupByTask(checkedDyObjs);

        HSASCalListService calService = new HSASCalListService();
        long startTime = System.currentTimeMillis();
        // If the caller did not pass needCreate, "0" is handed to doAudit.
        String needCreate = getNeedCreateSafe();
        for (List<DynamicObject> group : taskGroups.values()) {
            // 获取是否开启个税计算
            String taxCalEnableStr = getOpenTaxCalSafe(group.get(0));
            Boolean taxCalEnableStatus = SWCStringUtils.equals("1", taxCalEnableStr);
            calService.doAudit(group.toArray(new DynamicObject[0]), taxCalEnableStatus, needCreate);
        }
        log.info("{}审核时修改数据库耗时：{}", RequestContext.get().getTraceId(), (System.currentTimeMillis() - startTime));

    }

    /**
     * Collecting the ids into a set means that a task shared by many audited rows is updated only
     * once.
     */
    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);

        DynamicObject[] dataEntitys = e.getDataEntities();
        Set<Long> taskIdSet = Arrays.stream(dataEntitys).map(dataEntity -> dataEntity.getLong("caltask.id"))
            .collect(Collectors.toSet());
        for (Long taskId : taskIdSet) {
            PayrollTaskHelper.updateCalPayRollTaskStatusWithLock(taskId);
        }
    }

    /**
     * 获取是否开启个税计算
     */
    private String getOpenTaxCalSafe(DynamicObject calPerson) {
        // A caller-supplied "openTaxCal" variable takes precedence, and its value is returned
        // without a lookup. Otherwise the task id of the given record is used to ask
        // TaxCalServiceHelper.
        RefObject<String> refValue = new RefObject();
        if (getOption().tryGetVariableValue("openTaxCal", refValue)) {
            return (String)refValue.getValue();
        }

        long taskId = calPerson.getLong("caltask.id");
        Boolean taxCalEnable = TaxCalServiceHelper.getTaxCalEnableStatusByTaskId(taskId);
        // A null result is treated as disabled. For example, null gives "0", false gives "0", and
        // true gives "1".
        return (taxCalEnable != null && taxCalEnable) ? "1" : "0";
    }

    private String getLangCodeSafe() {
        RefObject<String> refValue = new RefObject();
        if (getOption().tryGetVariableValue("langCode", refValue)) {
            return (String)refValue.getValue();
        }
        // With no "langCode" variable, the tag of the current language is used instead.
        return Lang.get().getLangTag();
    }

    private String getNeedCreateSafe() {
        RefObject<String> refValue = new RefObject();
        if (getOption().tryGetVariableValue("needCreate", refValue)) {
            return (String)refValue.getValue();
        }
        return "0";
    }


    /**
     * 回写个税原始数据状态为已导出
     * @param rows 要回写的行
     * @param countryId 国家ID
     * @param langeCode 语言标签
     * @param payDate 发放日期
     */
    private Map<String, Object> callTaxService(List<Long> rows, String countryId, String langeCode,
        Date payDate) {
        // Builds the single parameter map for the remote call. "data" holds the row ids, "status"
        // is set to the EXPORT code, and the country id is passed as a string.
        Map<String, Object> param = new HashMap<>(5);
        param.put("srcType", "1");
        param.put("langCode", langeCode);
        param.put("payDate", payDate);
        param.put("status", TaxDataBizStatusEnum.EXPORT.getCode());
        param.put("country", countryId);
        param.put("data", rows);
        // The map is wrapped as the only argument to updateSrcDataStatus of
        // IndividualTaxCalService in the "sitcs" service, and the result is cast to a map.
        return (Map<String, Object>)SWCMServiceUtils.invokeSITService("sitcs",
            "IndividualTaxCalService", "updateSrcDataStatus",
            new Object[] {param});
    }


    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        DynamicObject[] checkedDyObjs = e.getDataEntities();
        // Each distinct task in the batch is registered once.
        for (Long taskId : groupByTask(checkedDyObjs).keySet()) {
            TransCaltableCommonHelper.addTransTask(taskId, "audit");
        }
    }

    private static Map<Long, List<DynamicObject>> groupByTask(DynamicObject[] calPersons) {
        return Arrays.stream(calPersons).collect(Collectors.groupingBy(obj -> obj.getLong("caltask.id")));
    }
}
