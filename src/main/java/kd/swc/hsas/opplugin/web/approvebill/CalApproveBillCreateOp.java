/*
 * Creates salary check bills from the selected salary calculation records inside the operation's
 * transaction. The records first pass three validators. Inside the transaction, a split event
 * groups the records into bills. Each group gets a bill header, batch-inserted entry rows, an
 * overview sync and status updates. Bill numbers and the person and salary-file sets are kept in
 * page-scoped app caches, so repeated runs on the same page keep extending the same bill. After
 * the transaction, the payroll task status of every affected task is refreshed. The operation
 * option variables supply the template, task, org and page ids the steps read.
 */
package kd.swc.hsas.opplugin.web.approvebill;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.ResultSetHandler;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.entity.validate.ValidationErrorInfo;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sdk.swc.hsas.common.events.approve.CreateApproveBillSplitEventArgs;
import kd.swc.hsas.business.approve.ApproveBillService;
import kd.swc.hsas.business.cal.helper.HSASCalApproveBillHelper;
import kd.swc.hsas.common.dto.ApproveBillAccountDTO;
import kd.swc.hsas.common.dto.NeedUpdateCalPersonDTO;
import kd.swc.hsas.common.enums.HSASErrInfoEnum;
import kd.swc.hsas.opplugin.validator.approvebill.CalApproveCreateBillValidator;
import kd.swc.hsas.opplugin.validator.cal.RetroCalValidator;
import kd.swc.hsas.opplugin.validator.cal.SchemeAfterCalValidator;
import kd.swc.hsbp.business.cal.helper.PayrollTaskHelper;
import kd.swc.hsbp.business.coderule.CodeRuleHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.constants.SWCConstants;
import kd.swc.hsbp.common.enums.CalStateEnum;
import kd.swc.hsbp.common.util.SWCDbUtil;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * @Description 创建算薪核对单
 */
public final class CalApproveBillCreateOp extends AbstractOperationServicePlugIn {
    private static final Log log = LogFactory.getLog(CalApproveBillCreateOp.class);

    /**
     * Loads the fields the later steps read from each record; without them the org, salary file,
     * employee, status, calresultid and caltask.id values would be missing from the entities.
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs args) {
        List<String> fieldKeys = args.getFieldKeys();

        fieldKeys.add("org.id");
        fieldKeys.add("org.name");
        fieldKeys.add("payrollgroup.name");
        fieldKeys.add("payrollgroup.name");
        fieldKeys.add("salaryfile.employee.id");
        fieldKeys.add("empnumber");
        fieldKeys.add("name");
        fieldKeys.add("salaryfile.id");
        fieldKeys.add("salaryfile.number");
        fieldKeys.add("salaryfile.status");
        fieldKeys.add("calstatus");
        fieldKeys.add("onholdstatus");
        fieldKeys.add("paystatus");
        fieldKeys.add("calresultid");
        fieldKeys.add("salaryfilev");
        fieldKeys.add("caltask.id");
    }

    /**
     * These validators filter the records before beginOperationTransaction receives them, so the
     * transaction only sees records that passed all three.
     */
    @Override
    public void onAddValidators(AddValidatorsEventArgs args) {
        args.addValidator(new RetroCalValidator());
        args.addValidator(new SchemeAfterCalValidator());
        args.addValidator(new CalApproveCreateBillValidator());
    }

    /**
     * Routes each record into one of two update maps, splits the records into bills and creates
     * one bill per group. Failures from bill saving, overview overflow or the code rule are turned
     * into per-record errors instead of aborting the operation.
     */
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs args) {
        OperateOption option = getOption();
        Map<String, String> variables = option.getVariables();
        String approveBillTplId = variables.get("approveBillTplId");
        SWCDataServiceHelper apvSchemeHelper = new SWCDataServiceHelper("hsas_approvebilltpl");
        // isPayDetail decides the entry shape: one entry row per pay detail item when true, one
        // row per calculation record otherwise.
        Boolean isPayDetail = ApproveBillService.isPayDetail(apvSchemeHelper.loadSingle(approveBillTplId));
        DynamicObject[] dataEntities = args.getDataEntities();
        log.info("[CalApproveBillCreateOp] beginOperationTransaction dataEntities.length={}", dataEntities.length);
        // 获取算薪记录涉及的计薪项目明细id
        Set<Long> unPayDetailCalPersonIds = Arrays.stream(dataEntities).map(dataEntity -> dataEntity.getLong("id"))
            .collect(Collectors.toSet());
        // payDetails maps a calculation record id to its pay detail ids and may have no key for
        // some records.
        Map<Long, Set<Long>> payDetails = HSASCalApproveBillHelper.queryPayDetails(unPayDetailCalPersonIds);
        /*
         需要回写算薪明细中计薪项目关联算薪结果表字段的算薪记录key:算薪记录id,value:算薪结果表id和计薪项目明细id列表
         */
        Map<Long, NeedUpdateCalPersonDTO> needUpdateCalPersonCalPayDetailMap = new HashMap<>(10);
        // 不需要回写算薪明细中计薪项目关联算薪结果表字段的算薪记录key:算薪记录id,value:算薪结果表id
        Map<Long, Long> needUpdateCalPersonMap = new HashMap<>(10);
        // 审核不通过的算薪记录id，其核对单分录需重置为未核对
        List<Long> needUpdateApproveBillEntList = new ArrayList<>(10);

        NeedUpdateCalPersonDTO needUpdateCalPersonDTO = null;
        Map<Long, DynamicObject> calPersonIdMap = new HashMap<>(dataEntities.length);
        for (DynamicObject dynamicObject : dataEntities) {
            Long id = dynamicObject.getLong("id");
            long calResultId = dynamicObject.getLong("calresultid");
            // The condition is the same for every record, so one run fills only one of the two
            // maps. When pay detail mode applies, a record with no details still gets a DTO with a
            // null set, which later becomes a single entry with detail id 0.
            if (!CollectionUtils.isEmpty(payDetails) && isPayDetail) {
                Set<Long> payDetailIdSet = payDetails.get(id);
                needUpdateCalPersonDTO = new NeedUpdateCalPersonDTO(calResultId, payDetailIdSet);
                needUpdateCalPersonCalPayDetailMap.put(id, needUpdateCalPersonDTO);
            } else {
                needUpdateCalPersonMap.put(id, calResultId);
            }
            String calstatus = dynamicObject.getString("calstatus");
            // Records in the approved-not-passed state are collected here and their entry rows are
            // reset after all bills are created.
            if (CalStateEnum.APPROVALED_NOT_PASS.getCode().equals(calstatus)) {
                needUpdateApproveBillEntList.add(id);
            }
            // calPersonIdMap lets the split loop find the entity for each id returned by the split
            // event.
            calPersonIdMap.put(id, dynamicObject);
        }
        String pageId = variables.get("pageid");
        // This cache is keyed by page id alone and holds the bill numbers saved across calls from
        // the same page.
        ISWCAppCache cache = SWCAppCache.get(pageId);
        // 已保存的算薪核对单编号
        Set<String> billNoSet = cache.get("approveBillNoSet", Set.class);
        if (billNoSet == null) {
            billNoSet = new HashSet<>(16);
        }
        // A missing "calTaskId" variable becomes 0, so Long.parseLong never sees null here.
        CreateApproveBillSplitEventArgs event =
            new CreateApproveBillSplitEventArgs(Long.parseLong(variables.getOrDefault("calTaskId", "0")),
                new ArrayList<>(calPersonIdMap.keySet()));
        HSASCalApproveBillHelper.splitBillCalPerson(event);
        // A null split map means no split was made, and every record goes into one bill.
        Map<String, List<Long>> calPersonIdSplitMap = event.getCalPersonIdSplitMap();
        variables.getOrDefault("approveBillKey", "");
        try {
            // 保存生成核对单
            if (calPersonIdSplitMap == null) {
                // Without a split, the fixed key "approve" acts as the bill key, so its cache is
                // pageId plus "approve".
                ISWCAppCache appCache = SWCAppCache.get(pageId + "approve");
                createNewApproveBill(dataEntities, appCache, needUpdateCalPersonCalPayDetailMap, needUpdateCalPersonMap,
                    isPayDetail, billNoSet, "approve");
            } else {
                // Each split key yields its own bill. Both update maps are filtered down to that
                // key's ids, so a bill only gets entries and status updates for its own records.
                // Ids with no loaded entity are not added to the entity list.
                for (Map.Entry<String, List<Long>> entry : calPersonIdSplitMap.entrySet()) {
                    // 核对单key
                    String billKey = entry.getKey();
                    // 核对单明细
                    List<Long> calPersonIdSplitList = entry.getValue();
                    List<DynamicObject> calPersonSplitList = new ArrayList<>(calPersonIdSplitList.size());
                    Map<Long, NeedUpdateCalPersonDTO> needUpdateCalPersonCalPayDetailSplitMap =
                        new HashMap<>(calPersonIdSplitList.size());
                    Map<Long, Long> needUpdateCalPersonSplitMap = new HashMap<>(calPersonIdSplitList.size());
                    calPersonIdSplitList.forEach(calPersonId -> {
                        // 算薪记录表
                        DynamicObject calPerson = calPersonIdMap.get(calPersonId);
                        if (calPerson != null) {
                            calPersonSplitList.add(calPerson);
                        }
                        // 算薪明细拆分
                        NeedUpdateCalPersonDTO updateCalPersonDTO =
                            needUpdateCalPersonCalPayDetailMap.get(calPersonId);
                        if (updateCalPersonDTO != null) {
                            needUpdateCalPersonCalPayDetailSplitMap.put(calPersonId, updateCalPersonDTO);
                        }
                        Long calResultId = needUpdateCalPersonMap.get(calPersonId);
                        if (calResultId != null) {
                            needUpdateCalPersonSplitMap.put(calPersonId, calResultId);
                        }
                    });
                    // A cache per pageId plus billKey keeps each bill's cached number and person
                    // and file sets apart from other keys, so a later call with the same key
                    // reuses that bill.
                    ISWCAppCache appCache = SWCAppCache.get(pageId + billKey);
                    createNewApproveBill(calPersonSplitList.toArray(new DynamicObject[] {}), appCache,
                        needUpdateCalPersonCalPayDetailSplitMap, needUpdateCalPersonSplitMap, isPayDetail, billNoSet,
                        billKey);
                }
            }
        } catch (Exception exception) {
            // Only two error codes are recognised here. The common system error code is also the
            // one generateApproveBill throws when saving a new bill fails.
            boolean isSystemError = exception instanceof KDException
                && HRStringUtils.equals(HSASErrInfoEnum.COMMON_SYSTEM_ERROR.getErrCode(),
                ((KDException) exception).getErrorCode().getCode());
            boolean isOverflowError = exception instanceof KDException
                && HRStringUtils.equals(HSASErrInfoEnum.APPROVE_BILL_OVERVIEW_VALUE_OVERFLOW.getErrCode(),
                ((KDException) exception).getErrorCode().getCode());
            // 是系统异常或者是编号规则的错误
            boolean isInValid = isSystemError || isOverflowError
                || CodeRuleHelper.getCodeRuleExceptionInfo(exception) != null;
            // For the recognised errors, every input record gets the exception's message, the
            // result is marked failed, and dataEntities is emptied so nothing is left for the rest
            // of the operation. The page's bill number set is not written back in that case. Any
            // other exception is rethrown unchanged.
            if (isInValid) {
                for (DynamicObject dataEntity : dataEntities) {
                    getOperationResult().addErrorInfo(buildErrMessage(dataEntity, (KDException) exception));
                }
                getOperationResult().setShowMessage(true);
                getOperationResult().setSuccess(false);
                // 根据错误信息排除dataEntities
                args.setDataEntities(new DynamicObject[] {});
                return;
            }
            throw exception;
        }
        // The bill numbers are written back only after every group succeeded, so a failed run
        // leaves the cached set as it was.
        cache.put("approveBillNoSet", billNoSet);
        // 将审核不通过的算薪记录对应的核对单分录重置为未核对
        updateApproveBillEntState(needUpdateApproveBillEntList);
    }

    /**
     * Collects the distinct caltask.id values, so a task shared by many records is refreshed once.
     * Each refresh goes through PayrollTaskHelper with its lock.
     */
    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs args) {
        super.afterExecuteOperationTransaction(args);
        DynamicObject[] dataEntitys = args.getDataEntities();
        Set<Long> taskIdSet = Arrays.stream(dataEntitys).map(dataEntity -> dataEntity.getLong("caltask.id"))
            .collect(Collectors.toSet());
        for (Long taskId : taskIdSet) {
            PayrollTaskHelper.updateCalPayRollTaskStatusWithLock(taskId);
        }
    }

    /**
     * 将审核不通过的算薪记录对应的核对单分录重置为未核对
     * 
     * @param needUpdateApproveBillEntList 算薪记录id
     */
    private void updateApproveBillEntState(List<Long> needUpdateApproveBillEntList) {
        // The early return avoids building an "in ()" clause with no values.
        if (needUpdateApproveBillEntList.isEmpty()) {
            return;
        }
        // Adds one placeholder per id, so three ids give "in (?,?,?)", and binds the ids as
        // parameters.
        StringBuilder stateSql =
            new StringBuilder("update t_hsas_approvebillent set fauditstatus = '0' where fcalpersonid in (");
        Object[] entryIds = needUpdateApproveBillEntList.toArray();
        for (int i = 0; i < entryIds.length; i++) {
            stateSql.append('?');
            if (i + 1 < entryIds.length) {
                stateSql.append(',');
            }
        }
        stateSql.append(')');
        SWCDbUtil.update(SWCConstants.SWC_ROUETE, stateSql.toString(), entryIds);
    }

    /**
     * 更新算薪记录中的算薪状态
     *
     * @param calPersonIdList 更新算薪状态id
     */
    private void updateCalPersonState(Set<Long> calPersonIdList) {
        // The same empty guard applies. Non-empty sets write the status code '11' into fcalstatus
        // of the matching calculation record rows.
        if (calPersonIdList.isEmpty()) {
            return;
        }
        StringBuilder stateSql = new StringBuilder("update t_hsas_calperson_s set fcalstatus = '11' where fid in (");
        Object[] entryIds = calPersonIdList.toArray();
        for (int i = 0; i < entryIds.length; i++) {
            stateSql.append('?');
            if (i + 1 < entryIds.length) {
                stateSql.append(',');
            }
        }
        stateSql.append(')');
        SWCDbUtil.update(SWCConstants.SWC_ROUETE, stateSql.toString(), entryIds);
    }

    /**
     * 创建一个新的算薪核对单
     *
     * @param dataEntities 算薪记录
     */
    protected void createNewApproveBill(DynamicObject[] dataEntities, ISWCAppCache appCache,
        Map<Long, NeedUpdateCalPersonDTO> needUpdateCalPersonCalPayDetailMap, Map<Long, Long> needUpdateCalPersonMap,
        Boolean isPayDetail, Set<String> billNoSet, String billKey) {
        // calPersonIdList takes the key set of whichever update map is the only non-empty one. For
        // example, pay detail mode with ids {5,6} gives {5,6}. If both maps are empty it stays
        // empty, and neither the status update nor the pay detail update changes anything.
        Set<Long> calPersonIdList = new HashSet<>(16);
        if (!CollectionUtils.isEmpty(needUpdateCalPersonCalPayDetailMap)
            && CollectionUtils.isEmpty(needUpdateCalPersonMap)) {
            calPersonIdList = needUpdateCalPersonCalPayDetailMap.keySet();
        } else if (!CollectionUtils.isEmpty(needUpdateCalPersonMap)
            && CollectionUtils.isEmpty(needUpdateCalPersonCalPayDetailMap)) {
            calPersonIdList = needUpdateCalPersonMap.keySet();
        }
        // 处理核对单后续步骤：人员数；人次数
        Map<String, Integer> personNumAndTime = getPersonNumAndFileNum(dataEntities, appCache);
        Map<String, String> variables = getOption().getVariables();
        // The "taskId" variable, not "calTaskId", is used both in the cache key for the bill
        // number and for the task fields written to the header.
        String calTaskIdStr = variables.get("taskId");
        // The distinct calresultid values select the result tables whose items feed the bill's
        // account overview.
        Set<Long> calTableIds = Arrays.stream(dataEntities).map(calPersonDy -> calPersonDy.getLong("calresultid"))
            .collect(Collectors.toSet());
        ApproveBillAccountDTO approveBillAccountDTO = ApproveBillService.getItemInfoInCalTable(calTableIds);
        // Returns the id of either the bill found through the cached number or a newly saved one.
        Long approveBillId = generateApproveBill(appCache, calTaskIdStr, personNumAndTime, approveBillAccountDTO,
            billNoSet, billKey);
        long begin = System.currentTimeMillis();
        // 核对单新增分录
        setCalApproveBillEntry(needUpdateCalPersonCalPayDetailMap, needUpdateCalPersonMap, approveBillId);
        log.info("inset ent cost :{}", System.currentTimeMillis() - begin);
        ApproveBillService approveBillService = new ApproveBillService();
        // 写入算薪核对单总览
        Set<Long> calPersonDyId =
            Arrays.stream(dataEntities).map(calPersonDy -> calPersonDy.getLong("id")).collect(Collectors.toSet());
        List<Long> calPersonIds = new ArrayList<>(calPersonDyId);
        approveBillService.synCalOverViewEntry(approveBillId, calPersonIds);
        log.info("synCalOverViewEntry cost :{}", System.currentTimeMillis() - begin);
        begin = System.currentTimeMillis();
        updateCalPersonState(calPersonIdList);
        log.info("update cal cost :{}", System.currentTimeMillis() - begin);
        begin = System.currentTimeMillis();
        log.info("save bill cost :{}", System.currentTimeMillis() - begin);
        begin = System.currentTimeMillis();
        // The pay detail update uses calPersonIdList, so it has no rows to touch when that set is
        // empty.
        if (isPayDetail) {
            ApproveBillService.updatePayDetail(approveBillId, new ArrayList<>(calPersonIdList));
        }
        log.info("update detail cost :{}", System.currentTimeMillis() - begin);

    }

    /**
     * Reuses the bill whose number is cached under taskId plus "approveBillNo" in this bill's
     * cache; otherwise builds a new one. A reused bill only gets its two count fields refreshed
     * with the cumulative totals and is written by updateOne. A new bill is saved through
     * saveData. On failure a KDBizException carries the common system error code and the first
     * error message. On success the generated billno is cached for the next call and added to
     * billNoSet. The account overview items are saved in both cases.
     */
    private Long generateApproveBill(ISWCAppCache appCache, String calTaskIdStr, Map<String, Integer> personNumAndTime,
        ApproveBillAccountDTO approveBillAccountDTO, Set<String> billNoSet, String billKey) {
        String approveBillNo = appCache.get(calTaskIdStr + "approveBillNo", String.class);
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_approvebill");
        DynamicObject approveBillDy;
        boolean isAdd = false;
        // A cached number whose bill no longer exists falls through to creating a new bill, as if
        // nothing were cached.
        if (SWCStringUtils.isNotEmpty(approveBillNo)) {
            approveBillDy = helper.queryOne("totalpersonnum,totalsalaryfilenum",
                new QFilter[] {new QFilter("billno", "=", approveBillNo)});
            if (approveBillDy == null) {
                approveBillDy = helper.generateEmptyDynamicObject();
                setBillData(approveBillDy, personNumAndTime, billKey);
                isAdd = true;
            } else {
                approveBillDy.set("totalpersonnum", personNumAndTime.get("personIdNum"));
                approveBillDy.set("totalsalaryfilenum", personNumAndTime.get("totalSalaryFileNum"));
            }
        } else {
            approveBillDy = helper.generateEmptyDynamicObject();
            setBillData(approveBillDy, personNumAndTime, billKey);
            isAdd = true;
        }
        // The id is already known here even for a new bill, because setBillData assigns it from
        // DB.genLongId before any save.
        approveBillAccountDTO.setApproveBillId(approveBillDy.getLong("id"));

        if (isAdd) {
            OperationResult operationResult = HSASCalApproveBillHelper.saveData(new DynamicObject[] {approveBillDy});
            if (!operationResult.isSuccess()) {
                List<IOperateInfo> validateInfo = operationResult.getAllErrorOrValidateInfo();
                String errorMsg = "is save hsas_approvebill error";
                if (validateInfo != null && !validateInfo.isEmpty()) {
                    errorMsg = validateInfo.get(0).getMessage();
                }
                ErrorCode errorCode = new ErrorCode(HSASErrInfoEnum.COMMON_SYSTEM_ERROR.getErrCode(), errorMsg);
                throw new KDBizException(errorCode);
            }
            approveBillNo = approveBillDy.getString("billno");
            appCache.put(calTaskIdStr + "approveBillNo", approveBillNo);
            billNoSet.add(approveBillNo);
        } else {
            // 保存核对单
            helper.updateOne(approveBillDy);
        }
        // 保存账套总览分录子项
        ApproveBillService.updateItemAccountDy(approveBillAccountDTO);
        return approveBillDy.getLong("id");
    }

    /**
     * 批量保存核对单分录
     */
    private void setCalApproveBillEntry(Map<Long, NeedUpdateCalPersonDTO> needUpdateCalPersonCalPayDetailMap,
        Map<Long, Long> needUpdateCalPersonMap, Long fId) {
        // Follows the same rule as calPersonIdList: rows are inserted only when exactly one map is
        // non-empty. The pay detail map gives one row per detail item and the other map gives one
        // row per record.
        if (!CollectionUtils.isEmpty(needUpdateCalPersonCalPayDetailMap)
            && CollectionUtils.isEmpty(needUpdateCalPersonMap)) {
            SWCDbUtil.executeBatch(SWCConstants.SWC_ROUETE, getInsertFieldSql(),
                getInsertPayDetailFieldParam(needUpdateCalPersonCalPayDetailMap, fId));
        } else if (!CollectionUtils.isEmpty(needUpdateCalPersonMap)
            && CollectionUtils.isEmpty(needUpdateCalPersonCalPayDetailMap)) {
            SWCDbUtil.executeBatch(SWCConstants.SWC_ROUETE, getInsertFieldSql(),
                getInsertFieldParam(needUpdateCalPersonMap, fId));
        }
    }

    /**
     * 统计人数和人次
     *
     * @return 人数和人次
     */
    private Map<String, Integer> getPersonNumAndFileNum(DynamicObject[] dataEntities, ISWCAppCache appCache) {
        // The sets come from appCache, so the counts are distinct across batches. For example,
        // employees {1,2} in a first call and {2,3} in a second give personIdNum 3, not 4. Salary
        // files are counted the same way.
        Set<Long> personIdSet = appCache.get("approvePersonSet", HashSet.class);
        if (personIdSet == null) {
            personIdSet = new HashSet<>(16);
        }
        Set<Long> salaryFileIdSet = appCache.get("approveFileSet", HashSet.class);
        if (salaryFileIdSet == null) {
            salaryFileIdSet = new HashSet<>(16);
        }
        Map<String, Integer> personNumMap = new HashMap<>();
        for (DynamicObject dynamicObject : dataEntities) {
            Long.valueOf(dynamicObject.getLong("id"));
            personIdSet.add(dynamicObject.getLong("salaryfile.employee.id"));
            salaryFileIdSet.add(dynamicObject.getLong("salaryfile.id"));
        }
        // Writing the sets back lets the next call with the same page and bill key keep counting
        // from here.
        appCache.put("approvePersonSet", personIdSet);
        appCache.put("approveFileSet", salaryFileIdSet);
        personNumMap.put("personIdNum", personIdSet.size());
        personNumMap.put("totalSalaryFileNum", salaryFileIdSet.size());
        return personNumMap;
    }

    /**
     * 设置核对单表头
     * 
     * @param approveBillDy 核对单数据
     * @param personNumAndTime 人员和人次数
     */
    private void setBillData(DynamicObject approveBillDy, Map<String, Integer> personNumAndTime, String billKey) {
        // Fills a new bill header from the option variables. "payrollgroupid" feeds
        // setPayRollGroups, while "payrollgroupId" feeds the payrollgroup_id field.
        OperateOption option = this.getOption();
        Map<String, String> variables = option.getVariables();
        String approveBillTplId = variables.get("approveBillTplId");
        // 获取核对单方案快照
        String approveBillTplHisId = variables.get("approveBillTplHisId");
        String orgIdStr = variables.get("orgId");
        String payrollgroupIdStr = variables.get("payrollgroupId");
        String orgName = variables.get("orgName");
        String calTaskIdStr = variables.get("taskId");
        HSASCalApproveBillHelper.setCalTasks(approveBillDy, calTaskIdStr);
        String payRollGroupStr = variables.get("payrollgroupid");
        HSASCalApproveBillHelper.setPayRollGroups(approveBillDy, payRollGroupStr);
        Integer personNum = personNumAndTime.get("personIdNum");
        Integer totalSalaryFileNum = personNumAndTime.get("totalSalaryFileNum");
        Date nowDate = new Date();
        long userId = RequestContext.get().getCurrUserId();
        // The id is generated up front so the account DTO and the entries can reference the bill
        // before it is saved.
        long fId = DB.genLongId("t_hsas_approvebill");
        HSASCalApproveBillHelper calApproveHelper = new HSASCalApproveBillHelper();
        String billName = calApproveHelper.createDefaultBillName(orgName, nowDate);
        approveBillDy.set("id", fId);
        approveBillDy.set("billname", billName);
        approveBillDy.set("org_id", orgIdStr);
        // The single payroll group field is set only for a single task. For example, "101" splits
        // to length 1 and is set, while "101,102" has length 2 and is skipped.
        if (calTaskIdStr.split(",").length < 2) {
            approveBillDy.set("payrollgroup_id", payrollgroupIdStr);
        }
        approveBillDy.set("creator_id", userId);
        approveBillDy.set("modifier_id", userId);
        approveBillDy.set("createtime", nowDate);
        approveBillDy.set("modifytime", nowDate);
        approveBillDy.set("approvebilltpl_id", approveBillTplId);
        approveBillDy.set("approvebilltplv_id", approveBillTplHisId);
        approveBillDy.set("totalpersonnum", personNum);
        approveBillDy.set("totalsalaryfilenum", totalSalaryFileNum);
        approveBillDy.set("billstatus", "A");
        approveBillDy.set("lockstatus", "1");
        billName = approveBillDy.getString("billname");
        // The generated default name is cut to its first 100 characters when longer.
        if (billName.length() > 100) {
            approveBillDy.set("billname", billName.substring(0, 100));
        }
    }

    /**
     * 批量插入字段sql
     * 
     * @return 插入核对单分录的sql
     */
    private String getInsertFieldSql() {
        // The column order is entry id, bill id, seq, audit status, calc result id, pay detail id,
        // calc record id. Both parameter builders produce arrays in exactly this order.
        StringBuilder sb = new StringBuilder();
        sb.append(" INSERT INTO ").append("T_HSAS_APPROVEBILLENT").append(" (FENTRYID,FID,FSEQ,FAUDITSTATUS,")
            .append("FCALTABLEID,FPAYDETAILID,FCALPERSONID ) ").append(" VALUES ").append(" (?,?,?,?,?,?,?) ");
        return sb.toString();
    }

    /**
     * 按计薪项目明细创建核对单分录
     * 
     * @return 插入核对单分录所需字段列表
     */
    private List<Object[]> getInsertPayDetailFieldParam(
        Map<Long, NeedUpdateCalPersonDTO> needUpdateCalPersonCalPayDetailMap, Long fId) {

        // Counts the existing entries of this bill. Every row in this batch gets that count plus
        // one as its seq; for example, 20 existing rows give seq 21 to each new row.
        String sqlCount = "select count(a.fentryid) from t_hsas_approvebillent a where FID = " + fId;
        Integer num = DB.query(SWCConstants.SWC_ROUETE, sqlCount, new Object[] {}, new ResultSetHandler<Integer>() {
            @Override
            public Integer handle(ResultSet rs) throws Exception {
                Integer num = 0;
                while (rs.next()) {
                    num = rs.getInt(1);
                }
                return num;
            }
        });
        List<Object[]> params = new ArrayList<>(needUpdateCalPersonCalPayDetailMap.size());
        Iterator<Map.Entry<Long, NeedUpdateCalPersonDTO>> iterator =
            needUpdateCalPersonCalPayDetailMap.entrySet().iterator();
        // The first pass sizes the id block: a record with a detail set counts as its set's size,
        // and one without counts as 1. For example, A with 3 details and B with none gives 4 ids.
        int size = 0;
        while (iterator.hasNext()) {
            Map.Entry<Long, NeedUpdateCalPersonDTO> next = iterator.next();
            NeedUpdateCalPersonDTO value = next.getValue();
            if (value.getPayDetailIdSet() != null) {
                size += value.getPayDetailIdSet().size();
            } else {
                size++;
            }
        }

        long[] ids = DB.genLongIds("t_hsas_approvebillent", size);
        // index advances once per added row, so it stays in step with the id block sized above.
        int index = 0;
        for (Map.Entry<Long, NeedUpdateCalPersonDTO> calPersonCalTableEntry : needUpdateCalPersonCalPayDetailMap
            .entrySet()) {
            NeedUpdateCalPersonDTO needUpdateCalPersonDTO = calPersonCalTableEntry.getValue();
            if (needUpdateCalPersonDTO != null) {
                Set<Long> detailIdSet = needUpdateCalPersonDTO.getPayDetailIdSet();
                if (detailIdSet != null) {
                    for (Long detailId : detailIdSet) {
                        // New rows get a single space as their audit status; only the detail id
                        // differs between rows of the same record.
                        Object[] param = {ids[index], fId, num.intValue() + 1, ' ',
                            needUpdateCalPersonDTO.getCalResultId(), detailId, calPersonCalTableEntry.getKey()};
                        index++;
                        params.add(param);
                    }
                } else {
                    // A record with no detail set still gets one row, with pay detail id 0.
                    Object[] param = {ids[index], fId, num.intValue() + 1, ' ',
                        needUpdateCalPersonDTO.getCalResultId(), 0L, calPersonCalTableEntry.getKey()};
                    index++;
                    params.add(param);
                }
            }
        }
        return params;
    }

    /**
     * 按算薪结果创建核对单分录
     * 
     * @return 插入核对单分录所需字段列表
     */
    private List<Object[]> getInsertFieldParam(Map<Long, Long> needUpdateCalPersonMap, Long fId) {
        String sqlCount = "select count(a.fentryid) from t_hsas_approvebillent a where FID = " + fId;
        Integer num = DB.query(SWCConstants.SWC_ROUETE, sqlCount, new Object[] {}, new ResultSetHandler<Integer>() {
            @Override
            public Integer handle(ResultSet rs) throws Exception {
                Integer num = 0;
                while (rs.next()) {
                    num = rs.getInt(1);
                }
                return num;
            }
        });
        List<Object[]> params = new ArrayList<>(needUpdateCalPersonMap.size());
        // 批量获取核对单分录id
        long[] ids = DB.genLongIds("t_hsas_approvebillent", needUpdateCalPersonMap.size());
        int index = 0;
        for (Map.Entry<Long, Long> calPersonCalTableEntry : needUpdateCalPersonMap.entrySet()) {
            Object[] param = {ids[index], fId, num.intValue() + 1, ' ', calPersonCalTableEntry.getValue(), 0L,
                calPersonCalTableEntry.getKey()};
            index++;
            params.add(param);
        }
        return params;
    }

    /**
     * 构建异常错误信息
     * 
     * @param obj 数据实体
     * @param exp 错误信息
     * @return 校验不通过的校验信息
     */
    private ValidationErrorInfo buildErrMessage(DynamicObject obj, KDException exp) {
        // The message comes from the exception's error code. The record's primary key ties the
        // error to that record in the operation result at Error level.
        ValidationErrorInfo validationErrorInfo = new ValidationErrorInfo();
        validationErrorInfo.setMessage(exp.getErrorCode().getMessage());
        validationErrorInfo.setPkValue(obj.getPkValue());
        validationErrorInfo.setErrorLevel(ErrorLevel.Error.toString());
        return validationErrorInfo;
    }
}
