/*
 * Submits salary approval bills and puts calculation persons who may not be paid back to a
 * calculation status. The requested fields are loaded first, then the permission validator runs,
 * then beginOperationTransaction does the work. It collects the calculation tasks of bills in
 * status "A" or "G" and rebuilds any empty overview. It then removes detail entries whose persons
 * are on stop or hold and recounts persons and salary files. For list submits it reports removed
 * persons, fails bills left with no entries and keeps only the rest. Last, saveCalPersonStatus
 * sets the removed persons to not passed or audit, using the collected task ids.
 */
package kd.swc.hsas.opplugin.web.approvebill;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.entity.validate.ValidationErrorInfo;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.swc.hsas.business.approve.ApproveBillService;
import kd.swc.hsas.business.cal.helper.HSASCalApproveBillHelper;
import kd.swc.hsas.opplugin.validator.approvebill.CalApproveBillPermValidator;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.enums.CalStateEnum;
import kd.swc.hsbp.common.enums.OnHoldStatusEnum;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * 提交
 */
public final class CalApproveBillSubmitOp extends AbstractOperationServicePlugIn {

    /**
     * Loads the bill fields that beginOperationTransaction reads, including the template, the
     * detail person ids and the overview entries, so they are present on the data entities.
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs args) {
        List<String> fieldKeys = args.getFieldKeys();
        fieldKeys.add("billstatus");// 单据状态
        fieldKeys.add("caltasks");// 核算任务
        fieldKeys.add("approvebilltplv");// 审批单模板
        fieldKeys.add("totalpersonnum");// 数据人数
        fieldKeys.add("totalsalaryfilenum");// 档案数
        fieldKeys.add("calentryentity.calpersonid");//核算人员
        fieldKeys.add("overviewentryentity");// 概览
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs args) {
        // Registers the permission validator, which runs before beginOperationTransaction is
        // reached.
        args.addValidator(new CalApproveBillPermValidator());
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs args) {
        String operationKey = args.getOperationKey();
        String source = "";
        // The "source" variable is optional. When it is not set, source stays empty and all
        // list-only handling below is skipped: per-bill errors, removal messages and replacing the
        // data entities.
        if (operateOption.tryGetVariableValue("source", new RefObject<>())) {
            source = operateOption.getVariableValue("source");
        }
        // Only the "submit" operation key does any work; other keys routed to this plugin pass
        // through untouched.
        if ("submit".equals(operationKey)) {

            DynamicObject[] dataEntities = args.getDataEntities();
            List<Long> approveBillIdList = new ArrayList<>(10);
            List<Long> calTaskIdSet = new ArrayList<>(16);
            // A single bill goes through a path that re-reads its status from the database, while
            // several bills use the status already loaded. Either way, only bills in status "A" or
            // "G" add their calculation tasks to calTaskIdSet, which later decides who becomes not
            // passed.
            if (dataEntities.length == 1) {
                submitOneApproveBill(dataEntities, approveBillIdList, calTaskIdSet);
            } else {
                submitApproveBills(dataEntities, approveBillIdList, calTaskIdSet);
            }

            List<Long> calPersonIdList = new ArrayList<>();
            // 如果概览为空，就同步一次
            ApproveBillService approveBillService = new ApproveBillService();
            // This pass covers every bill, whatever its status. It gathers all detail person ids
            // for one batch query. It rebuilds the overview only for a bill whose overview
            // collection is empty, passing just that bill's own person ids.
            for (DynamicObject approveBill : dataEntities) {
                List<Long> oneBillCalPersonIdList = new ArrayList<>(10);

                // 明细
                DynamicObjectCollection dynamicObjectCollection = approveBill.getDynamicObjectCollection("calentryentity");
                for (DynamicObject calEntryEntityDy : dynamicObjectCollection) {
                    Long calPersonId = calEntryEntityDy.getLong("calpersonid");
                    calPersonIdList.add(calPersonId);
                    oneBillCalPersonIdList.add(calPersonId);
                }

                // 概览
                DynamicObjectCollection overViewEntryColl = approveBill.getDynamicObjectCollection("overviewentryentity");
                if (CollectionUtils.isEmpty(overViewEntryColl)) {
                    approveBillService.synCalOverViewEntry(approveBill.getLong("id"), oneBillCalPersonIdList);
                }
            }

            SWCDataServiceHelper calHelper = new SWCDataServiceHelper("hsas_calperson");
            // One query fetches the persons of all bills, and the results are keyed by id. The
            // per-entry loop below then looks up each person in the map instead of querying once
            // per entry.
            DynamicObject[] allCalPersons = calHelper.query(
                    "id,empnumber,name,caltask,calstatus,calresultid,onholdstatus,employee.id,salaryfile.id",
                    new QFilter[]{new QFilter("id", "in", calPersonIdList)});
            Map<Long, DynamicObject> calPersonMap = new HashMap<>(calTaskIdSet.size());
            for (DynamicObject calPerson : allCalPersons) {
                calPersonMap.put(calPerson.getLong("id"), calPerson);
            }

            // 将要核算显示数据更新为审核中的人员记录
            Map<Long, DynamicObject> updateAuditCalPersons = new HashMap<>(16);
            // 列表操作中停缓发状态不允许的人员会被剔除，如果单据中所有人员都被剔除，则直接报错
            List<DynamicObject> successApproveList = new ArrayList<>(dataEntities.length);
            for (DynamicObject approveBill : dataEntities) {
                // 将此审批单据中的人员设置为审核中
                Map<Long, DynamicObject> updateAuditCalPerson = new HashMap<>(16);
                Set<Long> employeeIdSet =  new HashSet<>(16);
                Set<Long> salaryFileIdSet =  new HashSet<>(16);
                DynamicObject approveBillTpl = approveBill.getDynamicObject("approvebilltplv");
                boolean isOnHold = ApproveBillService.getApproveBillTplIsOnHold(approveBillTpl);
                DynamicObjectCollection dynamicObjectCollection = approveBill
                    .getDynamicObjectCollection("calentryentity");
                // An explicit iterator is used so that entries can be removed from the bill's
                // collection while it is walked. If the template allows on-hold persons, only the
                // stop-pay status removes an entry. If it does not, both stop-pay and on-hold
                // remove it.
                for (Iterator<DynamicObject> iterator = dynamicObjectCollection.iterator(); iterator.hasNext();) {
                    DynamicObject calEntryEntityDy = iterator.next();
                    Long calPersonId = calEntryEntityDy.getLong("calpersonid");
                    DynamicObject calPerson = calPersonMap.get(calPersonId);
                    // 如果审批单模板是需要停缓发人员不进行逻辑判断 停发 或者 非停缓发且处于缓发人员需要删除明细数据
                    boolean isOnHoldError = SWCStringUtils.equals(String.valueOf(OnHoldStatusEnum.STATUS_STOPPAY.getCode()),
                        calPerson.getString("onholdstatus"))
                            || (!isOnHold && SWCStringUtils
                                .equals(String.valueOf(OnHoldStatusEnum.STATUS_ONHOLD.getCode()),
                                    calPerson.getString("onholdstatus")));
                    // Removed persons are kept per bill. This lets a list submit report them one
                    // by one and hand them on for the status reset only when the bill survives.
                    if (isOnHoldError) {
                        iterator.remove();
                        updateAuditCalPerson.put(calPersonId, calPerson);
                    } else {
                        long employeeId = calPerson.getLong("employee.id");
                        long salaryFileId = calPerson.getLong("salaryfile.id");
                        employeeIdSet.add(employeeId);
                        salaryFileIdSet.add(salaryFileId);
                    }
                }
                // The counts are distinct employees and distinct salary files among the entries
                // that remain. For example, two entries for one employee with two salary files
                // give a person count of 1 and a file count of 2.
                approveBill.set("totalpersonnum", employeeIdSet.size());// 更新单据中的数据人数
                approveBill.set("totalsalaryfilenum", salaryFileIdSet.size());// 更新单据中的档案数
                //列表提交
                if(SWCStringUtils.equals(source, "FormList")) {
                    // When every entry was removed, an error is added and the whole operation is
                    // marked unsuccessful. The bill is not added to successApproveList, so it is
                    // dropped from the data entities below.
                    if (dynamicObjectCollection.size() == 0) {
                        ValidationErrorInfo validationErrorInfo = new ValidationErrorInfo();
                        if (isOnHold) {
                            validationErrorInfo.setMessage(String.format(Locale.ROOT,
                                ResManager.loadKDString("%s：单据中所有数据的停缓发状态为“止”，无法提交审批单。",
                                    "CalApproveBillSubmitOp_3", "swc-hsas-opplugin", new Object[0]),
                                approveBill.getString("billno")));
                        }
                        else {
                            validationErrorInfo.setMessage(String.format(Locale.ROOT,
                                ResManager.loadKDString("%s：单据中所有数据的停缓发状态为“停”或“止”，无法提交审批单。",
                                    "CalApproveBillSubmitOp_1", "swc-hsas-opplugin", new Object[0]),
                                approveBill.getString("billno")));
                        }
                        validationErrorInfo.setPkValue(approveBill.getPkValue());
                        validationErrorInfo.setErrorLevel(ErrorLevel.Error.toString());
                        operationResult.addErrorInfo(validationErrorInfo);
                        operationResult.setShowMessage(true);
                        operationResult.setSuccess(false);
                    }
                    else {
                        // 明细中明细人员提示
                        updateAuditCalPersons.putAll(updateAuditCalPerson);
                        successApproveList.add(approveBill);
                        for (Map.Entry<Long, DynamicObject> entry : updateAuditCalPerson.entrySet()) {
                            DynamicObject calPerson = entry.getValue();

                            StringBuilder sb = new StringBuilder();
                            String personNumber = calPerson.getString("empnumber");
                            String personName = calPerson.getString("name");
                            sb.setLength(0);
                            sb.append(approveBill.getString("billno")).append('：').append(personName).append('(')
                                .append(personNumber).append(')');
                            if (isOnHold) {
                                sb.append(ResManager.loadKDString("核算记录因停缓发状态为“止”，系统已为您自动剔除。",
                                    "CalApproveBillSubmitOp_2", "swc-hsas-opplugin", new Object[0]));
                            } else {
                                sb.append(ResManager.loadKDString("核算记录因停缓发状态为“停”或“止”，系统已为您自动剔除。",
                                    "CalApproveBillSubmitOp_0", "swc-hsas-opplugin", new Object[0]));
                            }
                            ValidationErrorInfo validationErrorInfo = new ValidationErrorInfo();
                            validationErrorInfo.setMessage(sb.toString());
                            validationErrorInfo.setPkValue(approveBill.getPkValue());
                            validationErrorInfo.setErrorLevel(ErrorLevel.Error.toString());
                            // Each removed person is reported at error level, but success is not
                            // set to false here, so the bill still goes on with its remaining
                            // entries.
                            operationResult.addErrorInfo(validationErrorInfo);
                            operationResult.setShowMessage(true);
                        }
                    }
                } else {
                    updateAuditCalPersons.putAll(updateAuditCalPerson);
                }
            }
            // Replacing the data entities leaves only the bills that kept at least one entry for
            // the rest of the operation.
            if(SWCStringUtils.equals(source, "FormList")) {
                DynamicObject[] successApproves = new DynamicObject[successApproveList.size()];
                args.setDataEntities(successApproveList.toArray(successApproves));
            }
            saveCalPersonStatus(calTaskIdSet, updateAuditCalPersons);
        }
    }

    /**
     * The helper returns a map of persons for the given tasks and fills unAuditCalPersonMap as a
     * second output. Each removed person is re-read with its calculation status and set to not
     * passed or audit. All changes are written in one save.
     */
    protected void saveCalPersonStatus(List<Long> calTaskIdSet, Map<Long, DynamicObject> updateAuditCalPersons) {
        Map<Long, Integer> unAuditCalPersonMap = new HashMap<>(16);
        HSASCalApproveBillHelper approveBillHelper = new HSASCalApproveBillHelper();
        Map<Long, Integer> calPersonMap = approveBillHelper.getNotPassCalPersonIds(calTaskIdSet, unAuditCalPersonMap);

        // 更新核算人员状态
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calperson");
        QFilter filter = new QFilter("id", "in", updateAuditCalPersons.keySet());
        DynamicObject[] queryResults = helper.query("calstatus", new QFilter[] { filter });
        // 不是未提交和审批通过和审批中状态的单据。设置为待提交-被拒绝
        for (DynamicObject cal : queryResults) {
            long id = cal.getLong("id");
            // A person found in calPersonMap but not in unAuditCalPersonMap becomes not passed. A
            // person in both maps, or in neither, becomes audit.
            if (calPersonMap.containsKey(id) && !unAuditCalPersonMap.containsKey(id)) {
                cal.set("calstatus", CalStateEnum.APPROVALED_NOT_PASS.getCode());
            } else {
                cal.set("calstatus", CalStateEnum.AUDIT.getCode());
            }
        }

        helper.save(queryResults);

    }

    /**
     * The output lists are appended to, not cleared. The status comes from a fresh query by id
     * instead of from the loaded entity, and the cal tasks are still read from the loaded entity.
     */
    protected void submitOneApproveBill(DynamicObject[] dataEntities, List<Long> approveBillIdList,
            List<Long> calTaskIdSet) {
        // 单张单据提交，重新查询单据状态
        DynamicObject dataEntity = dataEntities[0];
        long id = dataEntity.getLong("id");
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_approvebill");
        QFilter filter = new QFilter("id", "=", id);
        DynamicObject dynamicObject = helper.queryOne("id,billstatus", new QFilter[] { filter });
        String billStatus = dynamicObject.getString("billstatus");
        if ("A".equals(billStatus) || "G".equals(billStatus)) {
            Long approveBillId = dataEntity.getLong("id");
            approveBillIdList.add(approveBillId);
            calTaskIdSet.addAll(HSASCalApproveBillHelper.getCalTask(dataEntity));
        }
    }

    /**
     * Uses the status already loaded on each entity, with the same "A"/"G" rule and output lists
     * as the single-bill path.
     */
    protected void submitApproveBills(DynamicObject[] dataEntities, List<Long> approveBillIdList,
            List<Long> calTaskIdSet) {
        for (DynamicObject dataEntity : dataEntities) {
            String billStatus = dataEntity.getString("billstatus");
            if ("A".equals(billStatus) || "G".equals(billStatus)) {
                Long approveBillId = dataEntity.getLong("id");
                approveBillIdList.add(approveBillId);
                calTaskIdSet.addAll(HSASCalApproveBillHelper.getCalTask(dataEntity));
            }
        }
    }
}
