/*
 * Submits agency payroll payment bills by pushing them to the bank–enterprise link. Bills are
 * grouped by cash integration system, and each group goes through the adapter built from that
 * system's classpatch. onPreparePropertys loads the header and entry fields that the later steps
 * read, and onAddValidators runs the permission and submit checks before anything is pushed.
 * beforeExecuteOperationTransaction marks each pushed bill, saves the group and writes back to pay
 * details and calculation records. It then narrows the operation's data entities to the bills the
 * push reported as successful, so later stages of the operation see only those.
 */
package kd.swc.hsas.opplugin.web.agencypay;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.swc.hsas.business.agencypay.AgencyPayGenerator;
import kd.swc.hsas.business.agencypay.AgencyPayHelper;
import kd.swc.hsas.business.agencypay.AgencyPayWriteBackService;
import kd.swc.hsas.common.utils.BaseResult;
import kd.swc.hsas.opplugin.validator.agencypay.AgencyBillPermValidator;
import kd.swc.hsas.opplugin.validator.agencypay.AgencyPaySubmitValidator;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * 代发薪资福利发放申请单提交，推送银企直联
 *
 */
public class PushAgencyPaySubmitOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // The entry fields are loaded together with the bill, because getDetailIds and
        // getCalPersonIds later read paydetail.id and paydetail.calpersonid from every entry.
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("entryentity");
        fieldKeys.add("entryentity.paydetail");
        fieldKeys.add("entryentity.perbankcardv");
        fieldKeys.add("entryentity.agentpayorg");
        fieldKeys.add("entryentity.salaryfilehis");
        fieldKeys.add("agencypaystatus");
        fieldKeys.add("billstatus");
        fieldKeys.add("payrollgrp.id");
        fieldKeys.add("org.id");
        fieldKeys.add("payrollgrpmul");
        fieldKeys.add("cashintergrationsys");
        fieldKeys.add("description");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new AgencyBillPermValidator());
        e.addValidator(new AgencyPaySubmitValidator());
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs args) {
        DynamicObject[] dataEntities = args.getDataEntities();
        // key方法id; value需要提交的申请单
        Map<Long, List<DynamicObject>> map = new HashMap(16);
        // Grouping lets each cash integration system be pushed once with all of its bills; for
        // system ids 5, 5, 7 the map holds a list of two bills and a list of one.
        for (DynamicObject dataEntity : dataEntities) {
            Long fiMethodId = dataEntity.getLong("cashintergrationsys.id");
            List<DynamicObject> list = map.getOrDefault(fiMethodId, new ArrayList(16));
            list.add(dataEntity);
            map.put(fiMethodId, list);
        }
        // Gathers the successful bills across all groups; the full input length is used only as an
        // upper bound for capacity.
        List<DynamicObject> successData = new ArrayList<>(dataEntities.length);
        for (Map.Entry<Long, List<DynamicObject>> entry : map.entrySet()) {
            DynamicObject cashInterGration = AgencyPayHelper.getCashInterGration(entry.getKey());
            // A group whose cash integration record is not found is skipped, so its bills are
            // never pushed, saved or returned as successes.
            if (cashInterGration == null) {
                continue;
            }
            BaseResult<AgencyPayGenerator> generatorBaseResult = AgencyPayGenerator.generateWith(cashInterGration.getString("classpatch"));
            // Likewise, when no generator can be built from classpatch, the whole group drops out
            // without a status change.
            if (!generatorBaseResult.isSuccess()) {
                continue;
            }
            AgencyPayGenerator generator = generatorBaseResult.getData();
            DynamicObject[] billArray = entry.getValue().toArray(new DynamicObject[]{});
            //调用适配器推送银企直联
            OperationResult operationResult = generator.pushFinance(getOption(), billArray, cashInterGration);
            //推送成功的单据ID
            List<Object> successPkIds = operationResult.getSuccessPkIds();
            //清空结果集后再合并到当前操作结果
            operationResult.setBillCount(0);
            // The list is replaced rather than cleared, so the successPkIds reference read above
            // still holds the pushed ids for the loop below, while the merged result adds no
            // success entries of its own.
            operationResult.setSuccessPkIds(new ArrayList(10));
            operationResult.setBillNos(new HashMap<>(16));
            getOperationResult().mergeOperateResult(operationResult);
            // These sets are rebuilt for each group, so each write-back call covers only that
            // group's successful bills; ids shared by several bills collapse into one entry.
            Set<Long> detailId = new HashSet<>(dataEntities.length);
            Set<Long> calPersonIdSet = new HashSet<>(dataEntities.length);
            for (DynamicObject entity : entry.getValue()) {
                Long billId = entity.getLong("id");
                //推送不成功的单据不更新状态
                if (!successPkIds.contains(billId)) {
                    continue;
                }
                //如果是推送成功，则更新单据状态
                entity.set("agencypaystatus", "B");
                entity.set("billstatus", "B");
                //认定成功的写回发放明细
                detailId.addAll(getDetailIds(entity));
                //待反写的算薪流程
                calPersonIdSet.addAll(getCalPersonIds(entity));
                //认定接口推送成功的单据
                successData.add(entity);
            }
            // Every bill of the group is written, including the failed ones, which were left
            // unchanged.
            SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper("hsas_agencypaybill");
            //直接更新单据状态
            serviceHelper.update(billArray);
            // Write-back runs once per group after the status save, and it still runs with empty
            // sets when no bill in the group succeeded.
            updateAndWriteBack(detailId, calPersonIdSet);
        }
        //最终返回的是认定接口推送成功的单据
        args.setDataEntities(successData.toArray(new DynamicObject[]{}));
    }

    /**
     * 获得算薪流程ID
     *
     * @param dataEntity 代发申请单
     */
    private Set<Long> getCalPersonIds(DynamicObject dataEntity) {
        // Returns the distinct calculation person ids over all entries; a bill with no entries
        // gives an empty set.
        DynamicObjectCollection ents = dataEntity.getDynamicObjectCollection("entryentity");
        Set<Long> calTableIdSet = new HashSet<>(ents.size());
        for (DynamicObject ent : ents) {
            calTableIdSet.add(ent.getLong("paydetail.calpersonid"));
        }
        return calTableIdSet;
    }

    /**
     * 获得发放明细ID
     *
     * @param dataEntity 代发申请单
     */
    private List<Long> getDetailIds(DynamicObject dataEntity) {
        // Yields one id per entry in entry order and keeps duplicates, which the caller then folds
        // into a set.
        DynamicObjectCollection ents = dataEntity.getDynamicObjectCollection("entryentity");
        List<Long> ids = new ArrayList<>(ents.size());
        for (DynamicObject ent : ents) {
            ids.add(ent.getLong("paydetail.id"));
        }
        return ids;
    }

    /**
     * 更新发放明细并更新算薪流程状态
     */
    private void updateAndWriteBack(Set<Long> detailId, Set<Long> calTableIdSet) {
        // Pay details are written back before the calculation pay state is updated.
        AgencyPayWriteBackService service = new AgencyPayWriteBackService();
        service.submitCasWriteBackDetail(detailId);
        service.updateCaltablePayState(calTableIdSet);
    }
}
