/*
 * Reverses submission of agency-pay bills. onPreparePropertys lists the bill and entry fields to
 * load, and onAddValidators adds a permission check and an unsubmit check. Before the transaction,
 * each bill's agencypaystatus is set to "A" and its id, paydetail ids and paydetail calpersonid
 * values are collected. The bill ids go to AgencyPayMService.unSubmitCas, then updateAndWriteBack
 * passes the collected ids to the write-back service.
 */
package kd.swc.hsas.opplugin.web.agencypay;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.swc.hsas.business.agencypay.AgencyPayMService;
import kd.swc.hsas.business.agencypay.AgencyPayWriteBackService;
import kd.swc.hsas.opplugin.validator.agencypay.AgencyBillPermValidator;
import kd.swc.hsas.opplugin.validator.agencypay.AgencyPayUnSubmitValidator;

/**
 * 代发，反提交
 */
public final class AgencyPayUnSubmitOp extends AbstractOperationServicePlugIn {


    @Override
    public void onPreparePropertys(final PreparePropertysEventArgs args) {
        final List<String> fieldKeys = args.getFieldKeys();
        // The loop below reads entryentity rows and their paydetail reference, so these keys must
        // be loaded for those reads to find data.
        fieldKeys.add("entryentity");
        fieldKeys.add("agencypaystatus");
        fieldKeys.add("billstatus");

        fieldKeys.add("entryentity.paydetail");

        fieldKeys.add("billstatus");
        fieldKeys.add("payrollgrpmul");

        fieldKeys.add("cashintergrationsys");
    }

    /**
     * The permission validator is added before the unsubmit validator.
     */
    @Override
    public void onAddValidators(final AddValidatorsEventArgs args) {
        // 按钮权限
        args.addValidator(new AgencyBillPermValidator());
        // 按钮校验
        args.addValidator(new AgencyPayUnSubmitValidator());

    }

    @Override
    public void beforeExecuteOperationTransaction(final BeforeOperationArgs args) {
        final DynamicObject[] dataEntities = args.getDataEntities();
        // Bill ids are kept as strings because unSubmitCas receives a List of String.
        List<String> billIds = new ArrayList<>(dataEntities.length);
        // 代发子信息id
        Set<Long> detailId = new HashSet<>(dataEntities.length);
        // 薪资核算id
        Set<Long> calTableIdSet = new HashSet<>(dataEntities.length);

        for (DynamicObject dataEntity : dataEntities) {
            dataEntity.set("agencypaystatus", "A");
            billIds.add(dataEntity.getString("id"));
            // Each bill's paydetail ids come back as a list, and adding them to a set collapses
            // ids that repeat within or across bills.
            detailId.addAll(this.getDetailIds(dataEntity));
            calTableIdSet.addAll(this.getCaltablIds(dataEntity));
        }
        // unSubmitCas runs before the write-back, so the detail and calculation updates follow it.
        AgencyPayMService.unSubmitCas(billIds);

        this.updateAndWriteBack(detailId, calTableIdSet);
    }

    /**
     * Reads calpersonid through each entry's paydetail reference, one value per row, with
     * duplicates removed within the bill.
     */
    private Set<Long> getCaltablIds(DynamicObject dataEntity) {
        DynamicObjectCollection ents = dataEntity.getDynamicObjectCollection("entryentity");
        Set<Long> calTableIdSet = new HashSet<>(ents.size());
        for (DynamicObject ent : ents) {
            calTableIdSet.add(ent.getLong("paydetail.calpersonid"));
        }
        return calTableIdSet;
    }

    private List<Long> getDetailIds(final DynamicObject dataEntity) {
        final DynamicObjectCollection ents = dataEntity.getDynamicObjectCollection("entryentity");
        final List<Long> ids = new ArrayList<>(ents.size());
        for (final DynamicObject ent : ents) {
            ids.add(ent.getLong("paydetail.id"));
        }
        return ids;
    }

    /**
     * 更新代发信息，和核算的支付状态，并回写核算
     */
    private void updateAndWriteBack(final Set<Long> detailId, final Set<Long> calTableIdSet) {
        AgencyPayWriteBackService service = new AgencyPayWriteBackService();
        // The paydetail records are written back before the calculation records' pay state is
        // updated.
        service.unSubmitCasWriteBackDetail(detailId);
        service.updateCaltablePayState(calTableIdSet);

    }

}
