/*
 * Checks on-hold bills before submit and adds a fatal error to each bill entity that must not be
 * submitted. validate runs three checks in a fixed order. checkOnHoldSubmit re-reads each bill by
 * id, rejects blocked or abandoned statuses, and fills a map from calculation-record id to bill id
 * for bills that passed and are tied to a calculation task. checkCalTableSubmit then loads those
 * records from hsas_calperson and rejects the ones whose pay state or exported pay details forbid
 * submission. checkSalaryFileOnHoldStatus runs on the in-memory entities alone and rejects
 * task-less bills whose salary file already has another active task-less bill stored. The two maps
 * built in validate are the only state shared between the first two checks.
 */
package kd.swc.hsas.opplugin.validator.onhold;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.orm.query.QFilter;
import kd.swc.hsas.business.onhold.helper.OnHoldBillHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.enums.OnHoldStatusEnum;
import kd.swc.hsbp.common.enums.PayStateEnum;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.opplugin.validator.SWCDataBaseValidator;

public class OnHoldBillSubmitValidator extends SWCDataBaseValidator {
    private static final String  SWC_HSAS_OPPLUGIN = "swc-hsas-opplugin";
    private static final String  SIMPLE_NAME = OnHoldBillSubmitValidator.class.getSimpleName();
    /**
     * Status codes are turned into strings so they can be compared with the stored status read by
     * getString. Bills in any of these four states are rejected in checkOnHoldSubmit. STATUS_SAVE
     * and ABANDON are not in this list, so they reach the other branch there.
     */
    private static final List<String> ONHOLDBILL_ONHOLDSTATUS_BLACK = Arrays.asList(OnHoldStatusEnum.STATUS_ONHOLD.getCode()+"",OnHoldStatusEnum.STATUS_STOPPAY.getCode()+"",OnHoldStatusEnum.STATUS_TOPAY.getCode()+"",OnHoldStatusEnum.STATUS_RELEASE.getCode()+"");
    /**
     * Pay-state codes of a calculation record that block submission in checkCalTableSubmit, where
     * they are matched against the record's paystatus string.
     */
    private static final List<String> ONHOLDBILL_PAYSTATE_BLACK = Arrays.asList(PayStateEnum.PAYING.getCode(), PayStateEnum.PAID.getCode());

    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        // 数据库记录Id与核算Id对应
        Map<Long, Long> validCalTableIdToOnHoldIdMap = new HashMap(16);
        // Keyed by bill id so that rows queried from the database by id can be traced back to the
        // entity that receives the error. If two entities share an id, the last one put wins.
        Map<Long, ExtendedDataEntity> onHoldIdToEntityMap = new HashMap(dataEntities.length);
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject tempObj = dataEntity.getDataEntity();
            onHoldIdToEntityMap.put(tempObj.getLong("id"), dataEntity);
        }
        // 停缓发单校验
        checkOnHoldSubmit(onHoldIdToEntityMap, validCalTableIdToOnHoldIdMap);
        // 核算记录提交校验
        if (!validCalTableIdToOnHoldIdMap.isEmpty()) {
            // Runs only when checkOnHoldSubmit found at least one passing bill linked to a
            // calculation task, so the hsas_calperson query is skipped when there is nothing to
            // look up.
            checkCalTableSubmit(onHoldIdToEntityMap,validCalTableIdToOnHoldIdMap);
        }
        // 校验薪资档案不能存在多行停缓发
        checkSalaryFileOnHoldStatus(dataEntities);
    }

    /**
     * 校验薪资档案不能存在多行停缓发
     * @param dataEntities
     */
    private void checkSalaryFileOnHoldStatus(ExtendedDataEntity[] dataEntities) {
        List<ExtendedDataEntity> salaryFileOnHoldList = new ArrayList<>(dataEntities.length);
        // Only bills whose calculation task id is null or 0 take part in this check. Bills linked
        // to a task are left to the other two checks.
        for(ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject salaryFileOnHoldObj = dataEntity.getDataEntity();
            Long calTaskId = salaryFileOnHoldObj.getLong("caltask.id");
            if (calTaskId == null || calTaskId == 0) {
                salaryFileOnHoldList.add(dataEntity);
            }
        }
        if (salaryFileOnHoldList.size() == 0) {
            return;
        }
        // Groups the task-less bills by salary file id, so several bills in one batch for the same
        // file share one list. Bills with a null or 0 salary file id are dropped here and are
        // never checked.
        Map<Long, List<ExtendedDataEntity>> cacheSalaryFileMap = new HashMap<>(salaryFileOnHoldList.size());
        for(ExtendedDataEntity dataEntity : salaryFileOnHoldList) {
            DynamicObject salaryFileOnHoldObj = dataEntity.getDataEntity();
            Long salaryFileId = salaryFileOnHoldObj.getLong("salaryfile.id");
            if (salaryFileId != null && salaryFileId != 0) {
                List<ExtendedDataEntity> cacheSalaryFileList = cacheSalaryFileMap.get(salaryFileId);
                if (cacheSalaryFileList == null) {
                    cacheSalaryFileList = new ArrayList<>(10);
                }
                cacheSalaryFileList.add(dataEntity);
                cacheSalaryFileMap.put(salaryFileId, cacheSalaryFileList);
            }
        }
        Set<Long> salaryFileIdSet = new HashSet<>(cacheSalaryFileMap.size());
        Set<Long> onHoldIdSet = new HashSet<>(cacheSalaryFileMap.size());
        // Only bills in STATUS_SAVE or STATUS_RELEASE mark their salary file for the database
        // lookup. Their own ids are collected so that the query can leave them out.
        for (Map.Entry<Long, List<ExtendedDataEntity>> entry: cacheSalaryFileMap.entrySet()) {
            List<ExtendedDataEntity> cacheSalaryFileList = entry.getValue();
            for(ExtendedDataEntity dataEntity : cacheSalaryFileList) {
                DynamicObject salaryFileOnHoldObj = dataEntity.getDataEntity();
                String onHoldStatus = salaryFileOnHoldObj.getString("status");
                if (SWCStringUtils.equals(onHoldStatus, String.valueOf(OnHoldStatusEnum.STATUS_SAVE.getCode()))
                    || SWCStringUtils.equals(onHoldStatus, String.valueOf(OnHoldStatusEnum.STATUS_RELEASE.getCode()))) {
                    salaryFileIdSet.add(entry.getKey());
                    onHoldIdSet.add(salaryFileOnHoldObj.getLong("id"));
                }
            }
        }
        if (salaryFileIdSet.size() == 0) {
            return;
        }
        //排除掉当前单据
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_onholdbill");
        QFilter filter = new QFilter("salaryfile.id", "in", salaryFileIdSet);
        // Leaves out the qualifying bills of this batch, so a bill is never counted as a conflict
        // with its own stored row.
        filter.and("id", "not in", onHoldIdSet);
        //查询已提交数据中是否存在停缓发单,存在的话以下状态不可提交，已解薪、核算的可以提交
        filter.and("status", "in", new String[]{String.valueOf(OnHoldStatusEnum.STATUS_ONHOLD.getCode()),
                String.valueOf(OnHoldStatusEnum.STATUS_TOPAY.getCode()),
                String.valueOf(OnHoldStatusEnum.STATUS_STOPPAY.getCode()),
                String.valueOf(OnHoldStatusEnum.STATUS_SAVE.getCode())});
        // A stored bill counts as a conflict only if it is also task-less (caltask.id is 0).
        filter.and("caltask.id", "=", 0);
        // Fetches only id and salary file id. A null or empty result means no salary file has a
        // conflicting bill, and the method returns without errors.
        DynamicObjectCollection onHoldColl = helper.queryOriginalCollection("id,salaryfile.id", new QFilter[]{filter});
        if (onHoldColl==null || onHoldColl.size() == 0) {
            return;
        }
        Set<Long> querySalaryFileIdSet = new HashSet<>(onHoldColl.size());
        for(DynamicObject onHoldObj : onHoldColl) {
            Long salaryFileId = onHoldObj.getLong("salaryfile.id");
            if (salaryFileId != null && salaryFileId != 0) {
                querySalaryFileIdSet.add(salaryFileId);
            }
        }
        // For each salary file with a conflict, every batch bill grouped under it gets the error,
        // whatever its own status. For example, a group holding a STATUS_SAVE bill and a
        // STATUS_ONHOLD bill marks the file through the first, and then both entities are flagged.
        for(Long salaryFileId : querySalaryFileIdSet) {
            List<ExtendedDataEntity> onHoldList = cacheSalaryFileMap.get(salaryFileId);
            if (onHoldList == null || onHoldList.size() == 0) {
                continue;
            }
            for(ExtendedDataEntity dataEntity : onHoldList) {
                DynamicObject salaryFileOnHoldObj = dataEntity.getDataEntity();
                String employeeName = salaryFileOnHoldObj.getString("employee.name");
                String employeeNumber = salaryFileOnHoldObj.getString("employee.empnumber");
                String salaryFileNumber = salaryFileOnHoldObj.getString("salaryfile.number");
                String errorMsg = MessageFormat
                    .format(ResManager.loadKDString(
                        "{0}({1}):薪资档案{2}只能存在一行停缓发状态不为“已解薪”的数据，无法提交并生效。",
                        SIMPLE_NAME + "_5", SWC_HSAS_OPPLUGIN), employeeName, employeeNumber, salaryFileNumber);
                this.addFatalErrorMessage(dataEntity,errorMsg);
            }
        }
    }

    /**
     * 停缓发单提交时校验
     * @param onHoldIdToEntityMap
     * @param validCalTableIdToOnHoldIdMap
     */
    private void checkOnHoldSubmit(Map<Long, ExtendedDataEntity> onHoldIdToEntityMap, Map<Long, Long> validCalTableIdToOnHoldIdMap) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_onholdbill");
        // Reads the stored state by id rather than the in-memory entity. An id with no row in
        // hsas_onholdbill returns nothing and so gets no error from this method.
        DynamicObject[] dynamicObjects = helper.query("id,status,startdate,salaryfile.id,caltask.id,employee.name,employee.empnumber,salaryfile.number,caltask.number,caltableid",
                new QFilter[]{new QFilter("id", "in", onHoldIdToEntityMap.keySet())});

        for (DynamicObject dynamicObject : dynamicObjects) {
            String onHoldStatus = dynamicObject.getString("status");
            String employeeName = dynamicObject.getString("employee.name");
            String employeeNum = dynamicObject.getString("employee.empnumber");
            String salaryFileNum = dynamicObject.getString("salaryfile.number");
            // 拦截状态：已解薪、待解薪、停缓发、已终止发放
            if (ONHOLDBILL_ONHOLDSTATUS_BLACK.indexOf(onHoldStatus) >= 0) {
                String calTaskNumber = dynamicObject.getString("caltask.number");
                long calTaskId = dynamicObject.getLong("caltask.id");
                // The four branches below cover exactly the four codes in the blocked list, so msg
                // is always replaced before it is added.
                String msg = "";
                if (calTaskId == 0) {
                    if (SWCStringUtils.equals(onHoldStatus,
                            String.valueOf(OnHoldStatusEnum.STATUS_RELEASE.getCode()))) {
                        msg = MessageFormat
                                .format(ResManager.loadKDString("{0}（{1}）：薪资档案（{2}）已解薪，无法提交并生效。", SIMPLE_NAME + "_6",
                                        SWC_HSAS_OPPLUGIN), employeeName, employeeNum, salaryFileNum);
                    } else if (SWCStringUtils.equals(onHoldStatus,
                            String.valueOf(OnHoldStatusEnum.STATUS_ONHOLD.getCode()))) {
                        msg = MessageFormat
                                .format(ResManager.loadKDString("{0}（{1}）：薪资档案（{2}）已停缓发，无法提交并生效。",
                                        SIMPLE_NAME + "_7", SWC_HSAS_OPPLUGIN), employeeName, employeeNum,
                                        salaryFileNum);
                    } else if (SWCStringUtils.equals(onHoldStatus,
                            String.valueOf(OnHoldStatusEnum.STATUS_TOPAY.getCode()))) {
                        msg = MessageFormat
                                .format(ResManager.loadKDString("{0}（{1}）：薪资档案（{2}）为待解薪状态，无法提交并生效。",
                                        SIMPLE_NAME + "_8", SWC_HSAS_OPPLUGIN), employeeName, employeeNum,
                                        salaryFileNum);
                    } else if (SWCStringUtils.equals(onHoldStatus,
                            String.valueOf(OnHoldStatusEnum.STATUS_STOPPAY.getCode()))) {
                        msg = MessageFormat
                                .format(ResManager.loadKDString("{0}（{1}）：薪资档案（{2}）已终止发放，无法提交并生效。",
                                        SIMPLE_NAME + "_9", SWC_HSAS_OPPLUGIN), employeeName, employeeNum,
                                        salaryFileNum);
                    }
                } else {
                    if (SWCStringUtils.equals(onHoldStatus,
                            String.valueOf(OnHoldStatusEnum.STATUS_RELEASE.getCode()))) {
                        msg = MessageFormat
                                .format(ResManager.loadKDString("{0}（{1}）：核算任务（{2}）已解薪，无法提交并生效。",
                                        SIMPLE_NAME + "_10", SWC_HSAS_OPPLUGIN), employeeName, employeeNum,
                                        calTaskNumber);
                    } else if (SWCStringUtils.equals(onHoldStatus,
                            String.valueOf(OnHoldStatusEnum.STATUS_ONHOLD.getCode()))) {
                        msg = MessageFormat
                                .format(ResManager.loadKDString("{0}（{1}）：核算任务（{2}）已停缓发，无法提交并生效。",
                                        SIMPLE_NAME + "_11", SWC_HSAS_OPPLUGIN), employeeName, employeeNum,
                                        calTaskNumber);
                    } else if (SWCStringUtils.equals(onHoldStatus,
                            String.valueOf(OnHoldStatusEnum.STATUS_TOPAY.getCode()))) {
                        msg = MessageFormat
                                .format(ResManager.loadKDString("{0}（{1}）：核算任务（{2}）为待解薪状态，无法提交并生效。",
                                        SIMPLE_NAME + "_12", SWC_HSAS_OPPLUGIN), employeeName, employeeNum,
                                        calTaskNumber);
                    } else if (SWCStringUtils.equals(onHoldStatus,
                            String.valueOf(OnHoldStatusEnum.STATUS_STOPPAY.getCode()))) {
                        msg = MessageFormat
                                .format(ResManager.loadKDString("{0}（{1}）：核算任务（{2}）已终止发放，无法提交并生效。",
                                        SIMPLE_NAME + "_13", SWC_HSAS_OPPLUGIN), employeeName, employeeNum,
                                        calTaskNumber);
                    }
                }
                // The error is attached to the entity found through the stored bill id, using the
                // map built in validate.
                this.addFatalErrorMessage(onHoldIdToEntityMap.get(dynamicObject.getLong("id")), msg);
            } else {
                // A bill that passed the status check and is linked to a task is queued for
                // checkCalTableSubmit by its caltableid. For example, bill 100 with caltableid 500
                // adds 500 → 100. A repeated caltableid keeps only the last bill id.
                long calTaskId = dynamicObject.getLong("caltask.id");
                if(calTaskId!=0){
                    validCalTableIdToOnHoldIdMap.put(dynamicObject.getLong("caltableid"),dynamicObject.getLong("id"));

                }else{
                    // Task-less bills are rejected here only when abandoned. Other statuses, such
                    // as STATUS_SAVE, pass this method unchanged.
                    if(SWCStringUtils.equals(onHoldStatus,
                            String.valueOf(OnHoldStatusEnum.ABANDON.getCode()))) {
                        String msg = MessageFormat
                                .format(ResManager.loadKDString("{0}（{1}）：薪资档案（{2}）已废弃，无法提交并生效。",
                                        SIMPLE_NAME + "_14", SWC_HSAS_OPPLUGIN), employeeName, employeeNum,
                                salaryFileNum);
                        this.addFatalErrorMessage(onHoldIdToEntityMap.get(dynamicObject.getLong("id")), msg);
                    }

                }
            }
        }
    }

    /**
     * 停缓发单记录提交时关联的核算记录校验
     * @param onHoldIdToEntityMap
     * @param validCalTableIdToOnHoldIdMap
     */
    private void checkCalTableSubmit(Map<Long, ExtendedDataEntity> onHoldIdToEntityMap, Map<Long, Long> validCalTableIdToOnHoldIdMap){
        // Loads the calculation records whose ids were collected by checkOnHoldSubmit. Ids with no
        // matching record are simply missing from calTableArr and produce no error.
        SWCDataServiceHelper caltableHelper = new SWCDataServiceHelper("hsas_calperson");
        String selectProperties = "id,calstate,paystatus,employee,salaryfile.number,caltask.number";
        QFilter idFilter = new QFilter("id", "in", validCalTableIdToOnHoldIdMap.keySet());
        DynamicObject[] calTableArr = caltableHelper
                .query(selectProperties, new QFilter[] {idFilter});
        List<Long> calTableIds = Arrays.stream(calTableArr).map(calTable -> calTable.getLong("id"))
                .collect(Collectors.toList());

        //判断核算明细是否导出报盘的记录，提示用户确认明细是否未付款，避免重复支付
        Set<String> calTableSetIds = OnHoldBillHelper.validateSalaryFilePayDetail(calTableIds);

        for (DynamicObject obj : calTableArr) {
            String payState = obj.getString("paystatus");
            long id = obj.getLong("id");
            String empNumber = obj.getString("employee.empnumber");
            String employeeName = obj.getString("employee.name");
            String taskNumber = obj.getString("caltask.number");
            // The pay-state check is tested first. A record that is both paying or paid and listed
            // in calTableSetIds gets only the pay-state message.
            if(ONHOLDBILL_PAYSTATE_BLACK.indexOf(payState)>=0){
                String salaryFileNumber = obj.getString("salaryfile.number");
                String msg = MessageFormat
                        .format(ResManager.loadKDString("{0}（{1}）：薪资档案编号（{2}）核算任务编码（{3}）的发放状态为“{4}”，无法提交。",
                                SIMPLE_NAME + "_1", SWC_HSAS_OPPLUGIN), employeeName, empNumber, salaryFileNumber,taskNumber,
                                PayStateEnum.getDesc(payState));
                // Maps the record id back to the bill entity in two steps, record id to bill id to
                // entity. For example, record 500 leads to bill 100 and then to that bill's
                // entity.
                ExtendedDataEntity dataEntity = onHoldIdToEntityMap.get(validCalTableIdToOnHoldIdMap.get(id));
                this.addFatalErrorMessage(dataEntity, msg);
            
            }else if(calTableSetIds.contains(String.valueOf(id))){
            	 // The exported pay-detail case is also added as a fatal error, so it blocks
            	 // submission rather than only warning.
            	 String msg = MessageFormat
 						.format(ResManager.loadKDString("{0}({1})：核算任务编码：{2}中的核算记录生成的发放明细已导出报盘。"+
				         "请确认报盘文件中明细均未付款并已失效，避免重复支付！", SIMPLE_NAME + "_2",
						 SWC_HSAS_OPPLUGIN), employeeName, empNumber,taskNumber);
                ExtendedDataEntity dataEntity = onHoldIdToEntityMap.get(validCalTableIdToOnHoldIdMap.get(id));
                this.addFatalErrorMessage(dataEntity, msg);
            }
        }
    }
}
