/*
 * Releases salary details when agency pay bills are deleted. After AgencyBillPermValidator runs,
 * the transaction finds every hsas_paydetail row that points at a bill being deleted. Each row is
 * relinked to a surviving bill that still lists it, or its link is cleared. The details are then
 * updated, and AgencyPayWriteBackService recomputes the calculation-table pay state for the cal
 * persons involved. getDetailIdAndAgencyDynMap supplies the surviving bill for each detail, and
 * updateCaltablePaystate wraps the write-back.
 */
package kd.swc.hsas.opplugin.web.agencypay;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.swc.hsas.business.agencypay.AgencyPayWriteBackService;
import kd.swc.hsas.business.agencypay.payresult.AgentPayResultWriteBackHelper;
import kd.swc.hsas.common.enums.AgencyPayStateEnum;
import kd.swc.hsas.opplugin.validator.agencypay.AgencyBillPermValidator;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/*******************************************************************
 * @Description 代发薪单删除插件
 *******************************************************************/
public final class AgencyPayDeleteOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs ar) {
        List<String> fieldKeys = ar.getFieldKeys();
        fieldKeys.add("entryentity.paydetail");
        fieldKeys.add("payrollgrpmul");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs args) {
        // 删除的校验
        AgencyBillPermValidator agencyBillPermValidator = new AgencyBillPermValidator();
        args.addValidator(agencyBillPermValidator);
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs args) {
        DynamicObject[] entities = args.getDataEntities();
        SWCDataServiceHelper detailHelper = new SWCDataServiceHelper("hsas_paydetail");
        // 代发单id列表
        Set<Long> billIds = Sets.newHashSetWithExpectedSize(entities.length);
        // 核算人员ID
        Set<Long> calPersonIdSet = Sets.newHashSetWithExpectedSize(16);
        // 代发单id列表
        for (DynamicObject entity : entities) {
            long billId = entity.getLong("id");
            billIds.add(billId);
        }
        // 关联本次删除的代发薪单的工资明细
        QFilter filter = new QFilter("agencypaybill","in", billIds);
        QFilter[] filters = {filter};
        String selectProperties = "agencypaybill,agencypaystate,calpersonid,paystate";
        // 查询工资明细
        DynamicObject[] paydetails = detailHelper.query(selectProperties, filters);
        // A null query result ends the method before any update or write-back.
        if (paydetails == null) {
            return;
        }
        Set<Long> payDetailIds = Arrays.stream(paydetails).map(obj -> obj.getLong("id"))
            .collect(Collectors.toSet());
        // 通过工资明细ID，找到未被删除代发单关联的明细，进而找到代发单
        Map<Long, DynamicObject> detailIdAndAgencyDynMap = getDetailIdAndAgencyDynMap(payDetailIds, billIds);
        // A null map, returned when the bill query gives null, becomes an empty one so that every
        // detail takes the unlink branch.
        if (detailIdAndAgencyDynMap == null) {
            detailIdAndAgencyDynMap = new HashMap<>(0);
        }
        for (DynamicObject payDetail : paydetails) {
            long deailId = payDetail.getLong("id");
            DynamicObject agencyDyn = detailIdAndAgencyDynMap.get(deailId);
            if (agencyDyn != null) {
                // The map holds the entry row, so getParent yields the bill that owns it. The
                // detail is relinked to that bill, marked generated, and its paystate is derived
                // from the entry's paystate.
                payDetail.set("agencypaybill",agencyDyn.getParent());
                payDetail.set("agencypaystate", AgencyPayStateEnum.GENERATED.getCode());
                payDetail.set("paystate", AgentPayResultWriteBackHelper.getDetailPayState(agencyDyn.getString("paystate")));
            } else {
                // Without a surviving bill the link becomes 0 and the state becomes not generated,
                // while paystate keeps its queried value.
                payDetail.set("agencypaybill", 0L);
                payDetail.set("agencypaystate", AgencyPayStateEnum.NOT_GENERATE.getCode());
            }
            // Every touched detail adds its calpersonid, whether it was relinked or cleared, so
            // the write-back covers both cases.
            calPersonIdSet.add(payDetail.getLong("calpersonid"));
        }
        // 更新工资明细的关联代发薪单
        detailHelper.update(paydetails);
        // 更新核算大表的代发状态
        this.updateCaltablePaystate(calPersonIdSet);
    }

    private Map<Long, DynamicObject> getDetailIdAndAgencyDynMap(Set<Long> payDetailIds, Set<Long> agencyBillIds) {
        SWCDataServiceHelper agencyHelper = new SWCDataServiceHelper("hsas_agencypaybill");
        // Only bills outside the deleted set qualify, and they are read in createtime order.
        // Because later rows overwrite earlier keys, a detail listed in bill A (created first) and
        // bill B (created later) maps to B's entry.
        QFilter filter = new QFilter("entryentity.paydetail.id", "in", payDetailIds);
        filter.and("id", "not in", agencyBillIds);
        DynamicObject[] agencyQuery =
            agencyHelper.query("entryentity.paydetail,entryentity.paystate,id,createtime", new QFilter[] {filter},
                "createtime");
        if (agencyQuery == null) {
            return null;
        }
        Map<Long, DynamicObject> detailIdAndAgencyDynMap = Maps.newHashMapWithExpectedSize(payDetailIds.size());
        for (DynamicObject agencyDyn : agencyQuery) {
            DynamicObjectCollection agencyEntry = agencyDyn.getDynamicObjectCollection("entryentity");
            for (DynamicObject entry : agencyEntry) {
                detailIdAndAgencyDynMap.put(entry.getLong("paydetail.id"), entry);
            }
        }
        return detailIdAndAgencyDynMap;
    }

    /**
     * 更新核算大表的代发状态
     * 
     * @param caltableIdSet
     * @return void
     */
    private void updateCaltablePaystate(Set<Long> caltableIdSet) {
        AgencyPayWriteBackService writeBackService = new AgencyPayWriteBackService();
        writeBackService.updateCaltablePayState(caltableIdSet);
    }
}
