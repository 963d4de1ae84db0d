/*
 * Saves agency pay bills and, unless told otherwise, writes the result back to salary details and
 * the calculation table. Before validation it can fill in an empty bill name. Inside the
 * transaction it maps each detail in the saved entries to its bill. It then queries details that
 * either point at a saved bill or appear in its entries, relinks or unlinks each one, and updates
 * them. Finally it passes the affected cal person ids to AgencyPayWriteBackService.
 * getPayDetailBillMap, queryPayDetail and updateCaltablePaystate run in that order.
 */
package kd.swc.hsas.opplugin.web.agencypay;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.swc.hsas.business.agencypay.AgencyPayHelper;
import kd.swc.hsas.business.agencypay.AgencyPayWriteBackService;
import kd.swc.hsas.common.enums.AgencyPayStateEnum;
import kd.swc.hsas.opplugin.validator.agencypay.AgencyPaySaveValidator;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.util.SWCStringUtils;

/*******************************************************************
 * @Description 代发薪单保存插件
 *******************************************************************/
public final class AgencyPaySaveOp extends AbstractOperationServicePlugIn {

    /**
     * Instance logger that only traces whether write-back runs and when its two phases start and
     * finish.
     */
    private Log log = LogFactory.getLog(AgencyPaySaveOp.class);

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs args) {
        List<String> fieldKeys = args.getFieldKeys();
        fieldKeys.add("entryentity");
        fieldKeys.add("entryentity.paydetail");
        fieldKeys.add("payrollgrp.id");
        fieldKeys.add("payrollgrpmul");
        fieldKeys.add("billno");
        fieldKeys.add("billname");
        fieldKeys.add("org.name");
        fieldKeys.add("org.id");

    }


    @Override
    public void onAddValidators(AddValidatorsEventArgs args) {
        // The issetname option defaults to false, and name filling is turned on only by a value
        // that Boolean.parseBoolean reads as true, such as TRUE.
        String isSetName = getOption().getVariableValue("issetname", "false");
        boolean isSet = false;
        if (SWCStringUtils.isNotEmpty(isSetName)) {
            isSet = Boolean.parseBoolean(isSetName);
        }
        if (isSet) {
            DynamicObject[] dataEntities = args.getDataEntities();
            for (DynamicObject agencyPayBill : dataEntities) {
                String billNo = agencyPayBill.getString("billno");
                String billName = agencyPayBill.getString("billname");
                // 名称为空，按默认规则生成
                if (SWCStringUtils.isEmpty(billName)) {
                    billName =
                        AgencyPayHelper.createDefaultBillName(billNo, agencyPayBill.getString("org.name"));
                    agencyPayBill.set("billname", billName);
                }
            }
        }
        AgencyPaySaveValidator agencyPayValidator = new AgencyPaySaveValidator();
        args.addValidator(agencyPayValidator);
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs args) {
        OperateOption option = getOption();
        Map<String, String> variables = option.getVariables();
        String isWriteBackStr = variables.get("iswriteback");
        // Write-back is skipped only when iswriteback is present, non-empty and does not parse as
        // true. A missing option lets write-back run, while false or any other text, such as yes,
        // stops it.
        if (SWCStringUtils.isNotEmpty(isWriteBackStr)) {
            boolean isWriteBack = Boolean.parseBoolean(isWriteBackStr);
            // 代发薪单保存是否反写
            if (!isWriteBack) {
                log.info("本次保存代发单不会反写");
                return;
            }
        }
        log.info("本次保存代发单将会执行反写代码块，去反写核算任务和核算列表");
        log.info("开始反写时间：{}", new Date());
        DynamicObject[] entities = args.getDataEntities();
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_paydetail");

        DynamicObjectCollection updateCols = new DynamicObjectCollection();
        // 得到本次所有保存的代发单id
        Set<Long> billIds = Sets.newHashSetWithExpectedSize(16);
        // 建立map(本次保存的代发单对应的工资明细ID为key,代发单本身id为value)
        Map<Long, Long> detailBillIdMap = Maps.newHashMapWithExpectedSize(16);
        // If one detail appears in two bills saved together, the later bill in the array wins the
        // map entry.
        for (DynamicObject entity : entities) {
            DynamicObjectCollection ents = entity.getDynamicObjectCollection("entryentity");
            long billId = entity.getLong("id");
            // 记录本次保存的代发单分录中的工资明细
            this.getPayDetailBillMap(ents, billId, detailBillIdMap);
            // 本次所有保存的代发单id
            billIds.add(billId);
        }
        DynamicObjectCollection allPaydetails = new DynamicObjectCollection();
        // 核算人员ID
        Set<Long> calPersonIdSet = Sets.newHashSetWithExpectedSize(16);
        // 查询原先关联这些代发单的明细以及本次代发单所涉及的明细
        this.queryPayDetail(allPaydetails, calPersonIdSet, billIds, detailBillIdMap.keySet());
        for (DynamicObject paydetail : allPaydetails) {
            long paydetailId = paydetail.getLong("id");
            Long billId = detailBillIdMap.get(paydetailId);
            // Continuing the example, details 2 and 3 are linked to bill 10 and marked generated,
            // detail 1 gets link 0 and not generated, and all three are collected for update.
            if (billId != null) {
                // 当前明细关联了本次保存的代发单的明细的设置为已生成
                paydetail.set("agencypaybill", billId);
                paydetail.set("agencypaystate", AgencyPayStateEnum.GENERATED.getCode());
            } else {
                // 明细已不在本次保存的代发单中，则设置为未生成
                paydetail.set("agencypaybill", 0L);
                paydetail.set("agencypaystate", AgencyPayStateEnum.NOT_GENERATE.getCode());
            }
            updateCols.add(paydetail);
        }
        // 更新工资明细的代发单和代发状态
        DynamicObject[] payDetailArray = new DynamicObject[updateCols.size()];
        payDetailArray = updateCols.toArray(payDetailArray);

        log.info("1、反写明细开始时间：{}", new Date());
        helper.update(payDetailArray);
        log.info("1、反写明细完成时间：{}", new Date());

        // 更新核算大表代发状态
        log.info("2、反写核算大表开始时间：{}", new Date());
        this.updateCaltablePaystate(calPersonIdSet);
        log.info("2、反写核算大表完成时间：{}", new Date());
        log.info("完成反写时间：{}", new Date());
    }

    /**
     * 更新核算大表的代发状态
     * 
     * @param calPersonIdSet
     * @return void
     */
    private void updateCaltablePaystate(Set<Long> calPersonIdSet) {
        AgencyPayWriteBackService writeBackService = new AgencyPayWriteBackService();
        writeBackService.updateCaltablePayState(calPersonIdSet);
    }

    /**
     * 查询关联本次代发单的明细以及本次代发单所涉及的明细
     * 
     * @param allPaydetails
     * @param calPersonIdSet
     * @param billIds
     * @param allDetailIds
     * @return void
     */
    private void queryPayDetail(DynamicObjectCollection allPaydetails, Set<Long> calPersonIdSet, Set<Long> billIds,
        Set<Long> allDetailIds) {
        SWCDataServiceHelper detailHelper = new SWCDataServiceHelper("hsas_paydetail");
        // The two conditions are joined with or, so a detail still pointing at a saved bill is
        // found even after its entry was removed from that bill.
        QFilter filter = new QFilter("agencypaybill.id", "in", billIds);
        filter.or("id", "in", allDetailIds);
        QFilter[] filters = { filter };
        String selectProperties = "id,agencypaybill,agencypaystate,calpersonid";
        DynamicObject[] cols = detailHelper.query(selectProperties, filters);
        // Each row both goes into the list the caller relinks and adds its calpersonid, so the
        // person set covers details being linked and details being unlinked.
        for (DynamicObject col : cols) {
            calPersonIdSet.add(col.getLong("calpersonid"));
            allPaydetails.add(col);
        }
    }

    /**
     * 记录代发单分录中的工资明细ID与代发单ID的对应关系
     * 
     * @param ents 代发单分录
     * @param bill 代发单id
     * @param detailBillIdMap
     * @return void
     */
    private void getPayDetailBillMap(DynamicObjectCollection ents, Long bill, Map<Long, Long> detailBillIdMap) {
        for (DynamicObject ent : ents) {
            // Entries are keyed by paydetail.id, so a later entry with the same id replaces the
            // earlier bill id.
            long paydetailId = ent.getLong("paydetail.id");
            detailBillIdMap.put(paydetailId, bill);
        }
    }

}
