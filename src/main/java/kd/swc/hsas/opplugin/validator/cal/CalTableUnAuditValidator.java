/*
 * Checks whether selected payroll calculation records may be un-audited, adding an error to each
 * record that may not. validate gathers the distinct calculation tasks of the records and passes
 * them with the records to checkCalTablesAudit. That method loads payslip release settings per
 * task and cost allocation details per calculation result, along with the allocation bills the
 * details reference. Each record is then rejected for stop-pay status, or checked in
 * checkCalTableRecord against payslip, business data, payment, calculation and allocation state.
 * Results whose allocation details are all unreferenced end up comma-joined in the operation
 * option variable allotCalResultIdList.
 */
package kd.swc.hsas.opplugin.validator.cal;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.swc.hsas.business.cal.helper.PaySalarySlipHelper;
import kd.swc.hsas.common.enums.ReleaseSalarySlipEnum;
import kd.swc.hsbp.business.cost.CostHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.enums.CalStateEnum;
import kd.swc.hsbp.common.enums.OnHoldStatusEnum;
import kd.swc.hsbp.common.enums.PayStateEnum;
import kd.swc.hsbp.common.enums.ReleaseStateEnum;
import kd.swc.hsbp.common.util.SWCArrayUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.opplugin.validator.SWCDataBaseValidator;

import org.apache.commons.lang3.StringUtils;

/**
 * 核算结果反审核校验器
 */
public class CalTableUnAuditValidator extends SWCDataBaseValidator {
    @Override
    public void validate() {
        super.validate();
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        // With no records nothing is queried and the option variable is never set.
        if(SWCArrayUtils.isEmpty(dataEntities)) {
            return;
        }

        // 收集所选记录对应的核算任务
        Set<Long> calPayRollTaskIds = new HashSet<>(16);
        // The set drops duplicate task ids, so records 1, 2 and 3 on tasks 10, 10 and 11 give the
        // task list [10, 11].
        for (ExtendedDataEntity dataEntity: dataEntities) {
            DynamicObject dynamicObject = dataEntity.getDataEntity();
            // 获取核算任务
            calPayRollTaskIds.add(dynamicObject.getLong("caltask.id"));
        }
        // 批量校验核算记录能否反审核
        this.checkCalTablesAudit(dataEntities,new ArrayList<>(calPayRollTaskIds));

    }

    /**
     * getAllotDetailArr reads the validator's own dataEntities, not this parameter, so both must
     * hold the same records for the allocation details to match.
     */
    public void checkCalTablesAudit(ExtendedDataEntity[] dataEntities,List<Long> calPayRollTaskIds){
        // 批量查询核算任务发放工资条系统参数
        Map<Long, ReleaseSalarySlipEnum> releaseSalarySlip = PaySalarySlipHelper.getReleaseSalarySlip(new ArrayList<>(calPayRollTaskIds));
        // 查询核算记录对应的分配明细
        DynamicObject[] allotDetailArr = getAllotDetailArr();
        // 根据核算记录分组
        Map<Long, List<DynamicObject>> calPersonIdRefAllotDetailMap = getCalPersonIdRefAllotDetailMap(allotDetailArr);
        // 收集被引用的分配明细所属的分配单id
        Set<Long> allotBillIdSet = new HashSet<>(allotDetailArr.length);
        // Referenced bill ids are gathered across all records so the bills are fetched in one
        // query rather than once per record.
        for (DynamicObject allotDetail : allotDetailArr) {
            Long allotBillId = allotDetail.getLong("allotbill");
            String allotBillStatus = allotDetail.getString("allotbillstatus");
            // B表示引用
            if ("B".equals(allotBillStatus)) {
                allotBillIdSet.add(allotBillId);
            }
        }

        // 查询分配单信息
        Map<Long, DynamicObject> allotBillMap = queryAllotBillMapByAllotBillSet(allotBillIdSet);
        // 分配明细全部为未引用状态的核算结果id
        List<Long> allotCalResultIdList = new ArrayList<>(dataEntities.length);
        for(ExtendedDataEntity dataEntity: dataEntities){
            // 当前状态为终止发放，不允许反审核
            if (checkOnHoldStatus(dataEntity)) {
                continue;
            }
            // 校验每条核算结果的校验逻辑
            this.checkCalTableRecord(dataEntity, calPersonIdRefAllotDetailMap, allotBillMap,allotCalResultIdList,releaseSalarySlip);
        }
        // 将分配明细全部未引用的核算结果id放入option中
        this.getOption().setVariableValue("allotCalResultIdList", StringUtils.join(allotCalResultIdList, ","));
    }

    private DynamicObject[] getAllotDetailArr() {
        if (!CostHelper.isEnableCost()) {
            return new DynamicObject[0];
        }
        // The two lists are filled in step, but the query matches them as separate IN filters, not
        // as pairs.
        List<Long> idList = new ArrayList<>(dataEntities.length);
        List<Long> calTaskIdList = new ArrayList<>(dataEntities.length);
        for (ExtendedDataEntity dataEntity : dataEntities) {
            // calresultid is matched against the details' caltableid, and the same value later
            // keys the grouped map.
            idList.add(dataEntity.getDataEntity().getLong("calresultid"));
            calTaskIdList.add(dataEntity.getDataEntity().getLong("caltask.id"));
        }
        // 按核算记录ID和核算任务查询分配明细
        return queryAllotDetailArrByCalTablePkIds(idList,calTaskIdList);
    }

    // 验证当前状态是否为终止发放状态
    private boolean checkOnHoldStatus(ExtendedDataEntity dataEntity) {
        DynamicObject dynamicObject = dataEntity.getDataEntity();
        String onholdstatus = dynamicObject.getString("onholdstatus");
        // The stored status is a string, so the enum code is converted with String.valueOf before
        // comparing.
        if (String.valueOf(OnHoldStatusEnum.STATUS_STOPPAY.getCode()).equals(onholdstatus)) {
            // 当前状态为终止发放，不允许反审核
            String fileNumber = dynamicObject.getString("salaryfile.number");
            String failMessage = String.format(Locale.ROOT, ResManager.loadKDString(
                                "编号为%s的档案：核算记录为终止发放状态，无法反审核。", "CalTableUnAuditValidator_8",
                                    "swc-hsas-opplugin", new Object[0]),
                                    fileNumber);
            addErrorMessage(dataEntity, failMessage);
            // True means the error is already added and the caller must skip the record.
            return true;
        }
        return false;
    }

    private void checkCalTableRecord(ExtendedDataEntity dataEntity, Map<Long, List<DynamicObject>> allotDetailMap,
                                     Map<Long, DynamicObject> allotBillMap, List<Long> allotCalResultIdList,
                                     Map<Long, ReleaseSalarySlipEnum> releaseSalarySlip) {
        // A missing record gets a single error and no further checks.
        if (dataEntity == null || dataEntity.getDataEntity() == null) {
            addErrorMessage(dataEntity,
                    ResManager.loadKDString("校验对象为空，可能已被删除，请核实。", "CalTableAuditValidator_7", "swc-hsas-opplugin", new Object[0]));
            return;
        }
        DynamicObject dynamicObject = dataEntity.getDataEntity();
        // 获取档案编号
        String fileNumber = dynamicObject.getString("salaryfile.number");
        long calTaskId = dynamicObject.getLong("caltask.id");
        // Null when the task has no release setting, which skips both payslip checks below.
        ReleaseSalarySlipEnum releaseSalarySlipEnum = releaseSalarySlip.get(calTaskId);
        // Only when payslips are released on audit do released or releasing payslips block
        // un-audit, and each of those returns at once without later checks.
        if (ReleaseSalarySlipEnum.AUDIT == releaseSalarySlipEnum) {
            if (SWCStringUtils.equals(ReleaseStateEnum.RELEASED.getCode(),
                    dynamicObject.getString("salarystatus"))) {
                String failMessage = String.format(Locale.ROOT, ResManager
                        .loadKDString("编号为%s的档案：核算记录已发布工资条，无法反审核。", "CalTableUnAuditValidator_9",
                                "swc-hsas-opplugin", new Object[0]), fileNumber);
                addErrorMessage(dataEntity, failMessage);
                return;
            }

            if (SWCStringUtils.equals(ReleaseStateEnum.RELEASEING.getCode(),
                    dynamicObject.getString("salarystatus"))) {
                String failMessage = String.format(Locale.ROOT, ResManager
                        .loadKDString("编号为%s的档案：核算记录正在进行工资条发布，无法反审核。", "CalTableUnAuditValidator_10",
                                "swc-hsas-opplugin", new Object[0]), fileNumber);
                addErrorMessage(dataEntity, failMessage);
                return;
            }
        }
        // 停发状态
        String onHoldStatus = dynamicObject.getString("onholdstatus");
        // 核算状态
        String calState = dynamicObject.getString("calstatus");
        // 付款状态
        String payState = dynamicObject.getString("paystatus");
        // 业务数据生成状态
        String bizdatagenstatus = dynamicObject.getString("bizdatagenstatus");
        // 是否已有校验失败
        boolean checkFlag = false;
        if(SWCStringUtils.equals(bizdatagenstatus,"2")){
            // 业务数据已生成，不允许反审核
            checkFlag = true;
            String failMessage = String.format(Locale.ROOT, ResManager
                            .loadKDString("编号为%s的档案：生成业务数据状态为已生成的数据不允许进行反审核。", "CalTableUnAuditValidator_11",
                                            "swc-hsas-opplugin", new Object[0]),
                    fileNumber);
            addErrorMessage(dataEntity, failMessage);
        }
        // Only the uncreated and unpaid codes pass; any other value, including a null payState,
        // adds this error.
        if (!PayStateEnum.UNCREATE.getCode().equals(payState)
                && !PayStateEnum.UNPAY.getCode().equals(payState)) {
            // checkFlag gathers failures without returning, so one record can get several
            // messages, such as generated business data plus a payment state; any failure later
            // skips the allocation check.
            checkFlag = true;
            String failMessage = String.format(Locale.ROOT,
                    ResManager.loadKDString("编号为%s的档案：核算结果已进入付款阶段，无法反审核。",
                            "CalTableApproveValidator_6", "swc-hsas-opplugin", new Object[0]),
                    fileNumber);
            addErrorMessage(dataEntity, failMessage);
        }

        // 已审核允许反审核
        if (CalStateEnum.AUDIT.getCode().equals(calState)
                // 审批不通过也允许反审核
                || CalStateEnum.APPROVALED_NOT_PASS.getCode().equals(calState)
                // 停发已审批
                || (String.valueOf(OnHoldStatusEnum.STATUS_RELEASE.getCode()).equals(onHoldStatus) && CalStateEnum.APPROVALED.getCode().equals(calState))) {
            // 以上状态允许反审核
        } else if (CalStateEnum.APPROVAL.getCode().equals(calState)
                // 已审批不允许反审核
                || CalStateEnum.APPROVALED.getCode().equals(calState)) {
            checkFlag = true;
            String failMessage = String.format(Locale.ROOT,
                    ResManager.loadKDString("编号为%s的档案：核算记录已经审批，无法反审核。",
                            "CalTableUnAuditValidator_1", "swc-hsas-opplugin", new Object[0]),
                    fileNumber);
            addErrorMessage(dataEntity, failMessage);
        } else if(CalStateEnum.WAIT_APPROVALED.getCode().equals(calState)){
            checkFlag = true;
            String failMessage = String.format(Locale.ROOT,
                    ResManager.loadKDString("编号为%s的档案：核算记录已经待审批，无法再次反审核。",
                            "CalTableUnAuditValidator_6", "swc-hsas-opplugin", new Object[0]),
                    fileNumber);
            addErrorMessage(dataEntity, failMessage);
        } else if(CalStateEnum.APPROVALING.getCode().equals(calState)){
            checkFlag = true;
            String failMessage = String.format(Locale.ROOT,
                    ResManager.loadKDString("编号为%s的档案：核算记录审批中，无法再次反审核。",
                            "CalTableUnAuditValidator_7", "swc-hsas-opplugin", new Object[0]),
                    fileNumber);
            addErrorMessage(dataEntity, failMessage);
        } else {
            checkFlag = true;
            String failMessage = String.format(Locale.ROOT,
                    ResManager.loadKDString("编号为%s的档案：核算结果未审核，无法反审核。",
                            "CalTableUnAuditValidator_3", "swc-hsas-opplugin", new Object[0]),
                    fileNumber);
            addErrorMessage(dataEntity, failMessage);
        }

        // 前面校验均通过且分配状态不为A时，才校验成本分配明细
        String allotStatus = dynamicObject.getString("allotstatus");
        // Allocation details are checked only when no earlier check failed, some details exist for
        // the batch, and allotstatus is not "A".
        if(checkFlag || CollectionUtils.isEmpty(allotDetailMap) || "A".equals(allotStatus)){
           return;
        }
        Long calResultId = dynamicObject.getLong("calresultid");
        // 当前核算记录下的所有分配明细
        List<DynamicObject> allotDetailList = allotDetailMap.get(calResultId);
        if(allotDetailList == null || allotDetailList.isEmpty()){
            return;
        }
        int allotDetailListSize = allotDetailList.size();
        // 被引用的分配明细所属的分配单id
        Set<Long> allotBillIdSet = new HashSet<>(allotDetailListSize);
        // 未引用状态的分配明细id
        List<Long> toDeleteAllotDetailIdList = new ArrayList<>(allotDetailListSize);
        // Each detail is either referenced ("B"), contributing its bill id, or unreferenced,
        // contributing its own id; none counts as both.
        for (DynamicObject allotDetail : allotDetailList) {
            Long allotDetailId = allotDetail.getLong("id");
            // 分配单的引用状态
            String allotBillStatus = allotDetail.getString("allotbillstatus");
            Long allotBillId = allotDetail.getLong("allotbill");
            // B引用分配明细
            if("B".equals(allotBillStatus)){
                // 存放分配明细的引用状态的id集合，用来获取分配单编号信息
                allotBillIdSet.add(allotBillId);
            }else {
                // 存放分配明细的未引用状态的id集合
                toDeleteAllotDetailIdList.add(allotDetailId);
            }
        }
        // 当前核算记录的分配明细全部未被引用时，记录该核算结果id
        if(toDeleteAllotDetailIdList.size() == allotDetailListSize){
            allotCalResultIdList.add(calResultId);
        }
        // One error is added per referenced bill, so a record linked to two bills gets two
        // messages.
        if(!allotBillIdSet.isEmpty()){
            String salaryNumber = dynamicObject.getString("salaryfile.number");
            String personName = dynamicObject.getString("employee.name");
            // 拼接关联分配单信息
            fillAllotDetailErrorMsg(allotBillIdSet, personName,
                    salaryNumber, allotBillMap, dataEntity);
        }
    }


    /**
     * 拼接分配明细关联分配单报错信息
     */
    private void fillAllotDetailErrorMsg(Set<Long> allotBillIdSet, String personName, String salaryNumber,
                                                Map<Long,DynamicObject> allotBillMap, ExtendedDataEntity dataEntity) {
        // With an empty bill map no message is added, so a record with referenced details can
        // still pass here.
        if (!CollectionUtils.isEmpty(allotBillMap)) {
            String billMessage = "";
            // Bill ids missing from the map are skipped without a message.
            for (Long allotBillId : allotBillIdSet) {
                DynamicObject allotBill = allotBillMap.get(allotBillId);
                // 如果此时分配单集合中不存在Id对应的分配单，则直接跳过当前的分配单ID
                if(allotBill == null){
                    continue;
                }
                // 获取对应的财务状态
                String financingstatus = allotBill.getString("financingstatus");
                String billNo = allotBill.getString("billno");
                // B表示已提交财务
                if("B".equals(financingstatus)){
                    // 已经提交财务的分配单需先撤销提交财务并删除
                    billMessage = ResManager.loadKDString("{0}（{1}）：反审核失败。原因：成本分配单已提交财务，不允许直接反审核。建议：将分配单“{2}”撤销提交财务并删除后再反审核。",
                            "CalTableUnAuditValidator_4", "swc-hsas-opplugin",
                            new Object[] { personName, salaryNumber, billNo });

                } else {
                    billMessage = ResManager.loadKDString("{0}（{1}）：反审核失败。原因：成本分配单已生成，不允许直接反审核。建议：将分配单“{2}”删除后再反审核。",
                    "CalTableUnAuditValidator_5", "swc-hsas-opplugin",
                    new Object[] { personName, salaryNumber, billNo });
                }
                addErrorMessage(dataEntity, billMessage);
            }

        }
    }



    private DynamicObject[] queryAllotDetailArrByCalTablePkIds(List<Long> calTablePkIds, List<Long> calTaskIdList) {
        // queryOriginalArray returns only the listed fields: id, caltableid, allotbillstatus and
        // allotbill.
        SWCDataServiceHelper helper = new SWCDataServiceHelper("pcs_allotdetail");
        // A detail matches when its task is in calTaskIdList and its caltableid is in
        // calTablePkIds.
        QFilter QFilters = new QFilter("caltask.id", "in", calTaskIdList);
        QFilters.and(new QFilter("caltableid", "in", calTablePkIds));
        DynamicObject[] allotDetailArr =
                helper.queryOriginalArray("id,caltableid,allotbillstatus,allotbill", new QFilter[] {QFilters});
        return allotDetailArr;
    }

    // CalTable : AllotDetail == 1:N
    // CalTableId : [AllotDetail1, AllotDetail2, ...]
    private Map<Long, List<DynamicObject>> getCalPersonIdRefAllotDetailMap(DynamicObject[] allotDetailArr) {
        // An empty result gives an empty map, which makes checkCalTableRecord skip its allocation
        // check.
        if (allotDetailArr == null || allotDetailArr.length == 0) {
            return new HashMap<>(0);
        }
        Map<Long, List<DynamicObject>> calPersonIdRefAllotDetailMap = new HashMap<>(allotDetailArr.length);
        // Details keep their query order within each group; the details for result 7 arrive as
        // [d1, d2] under key 7.
        for (DynamicObject dynamicObject : allotDetailArr) {
            Long calPersonId = dynamicObject.getLong("caltableid");
            List<DynamicObject> allotDetailList = calPersonIdRefAllotDetailMap.get(calPersonId);
            if (allotDetailList == null) {
                allotDetailList = new ArrayList<>();
                calPersonIdRefAllotDetailMap.put(calPersonId, allotDetailList);
            }
            allotDetailList.add(dynamicObject);
        }
        return calPersonIdRefAllotDetailMap;
    }

    private Map<Long, DynamicObject> queryAllotBillMapByAllotBillSet(Set<Long> allotBillSet) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("pcs_allotbill");
        QFilter QFilters = new QFilter("id", "in", allotBillSet);
        DynamicObject[] allotBillArr =
                helper.query("billno,financingstatus,finaccountstatus", new QFilter[] {QFilters});
        Map<Long, DynamicObject> allotBillMap = new HashMap<>();
        for (DynamicObject allotBillObj : allotBillArr) {
            Long allotBillId = allotBillObj.getLong("id");
            // 检查Map中是否已经包含相同的键（allotBillId）
            if (!allotBillMap.containsKey(allotBillId)) {
                allotBillMap.put(allotBillId, allotBillObj);
            }
        }
        return allotBillMap;
    }
}
