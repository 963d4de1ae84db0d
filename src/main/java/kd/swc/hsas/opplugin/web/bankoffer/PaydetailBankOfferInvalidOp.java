/*
 * Invalidates the bank offer of selected pay details. beforeExecuteOperationTransaction keeps only
 * details that are not paid, have been exported to a bank offer and are not abandoned, and it
 * cancels the operation when none remain. beginOperationTransaction then looks up the agency pay
 * bill entries linked to those details. It marks each detail invalided with a timestamped reason
 * taken from the option variable "invalidReason" and copies a pay state derived from the detail's
 * bill entry. Finally it saves the details and has AgencyPayWriteBackService refresh the pay state
 * for their calpersonid values.
 */
package kd.swc.hsas.opplugin.web.bankoffer;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.swc.hsas.business.agencypay.AgencyPayWriteBackService;
import kd.swc.hsas.business.agencypay.payresult.AgentPayResultWriteBackHelper;
import kd.swc.hsas.common.enums.BankOfferEnum;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.enums.PayStateEnum;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;

public final class PaydetailBankOfferInvalidOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // Every field read or written by the filter and transaction steps below must be listed
        // here, or it is not loaded on the data entities.
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("paystate");
        fieldKeys.add("bankofferstatus");
        fieldKeys.add("abandonedstatus");
        fieldKeys.add("bankofferfailureres");
        fieldKeys.add("caltableid");
        fieldKeys.add("calpersonid");
        fieldKeys.add("bankofferlog");
        fieldKeys.add("agencypaybill");
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        // Entities that fail getBankOfferInvalidByIds are dropped silently rather than reported as
        // validation errors.
        List<ExtendedDataEntity> passDataEntitys = new ArrayList<>();
        for (ExtendedDataEntity dataEntity : e.getValidExtDataEntities()) {
            if (getBankOfferInvalidByIds(dataEntity)) {
                passDataEntitys.add(dataEntity);
            }
        }
        // The valid list is cleared and refilled with the passing entities. Cancelling when the
        // list would be empty keeps the transaction from running with nothing to change.
        e.getValidExtDataEntities().clear();
        if (passDataEntitys.isEmpty()) {
            e.cancel = true;
        } else {
            e.getValidExtDataEntities().addAll(passDataEntitys);
        }
    }

    @Override
    public void beginOperationTransaction(final BeginOperationTransactionArgs e) {
        DynamicObject[] dataEntities = e.getDataEntities();
        OperateOption option = this.getOption();
        Map<String, String> variables = option.getVariables();
        Set<Long> calPersonIds = Sets.newHashSetWithExpectedSize(dataEntities.length);
        Set<Long> payDetailLogIds = Sets.newHashSetWithExpectedSize(dataEntities.length);

        // Each detail contributes its agencypaybill id; details that share a bill give one id.
        Set<Long> agencyIds = Arrays.stream(dataEntities).map(obj -> obj.getLong("agencypaybill.id")).collect(Collectors.toSet());
        // 根据关联的代发单查询其分录
        Map<Long/** 明细id */, DynamicObject/** 代发单分录 */> detailIdAndAgencyEntryMap = queryAgencyByDetailIds(agencyIds);
        // A null lookup result is treated as an empty map, so the details then keep their current
        // pay state.
        if (detailIdAndAgencyEntryMap == null) {
            detailIdAndAgencyEntryMap = new HashMap<>(0);
        }
        String invalidReason = variables.get("invalidReason");
        // With an empty or missing reason, no detail is changed or saved and no pay state is
        // refreshed.
        if (SWCStringUtils.isNotEmpty(invalidReason)) {
            SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_paydetail");
            invalidReason = invalidReason + " ";
            invalidReason = invalidReason + SWCDateTimeUtils.format(new Date());

            for (DynamicObject dynamicObject : dataEntities) {
                // The new timestamped reason goes first and any earlier failure reason follows
                // after "; ".
                String objInvalidReason = dynamicObject.getString("bankofferfailureres");
                StringBuilder stringBuilder = new StringBuilder();
                stringBuilder.append(invalidReason);
                if (SWCStringUtils.isNotEmpty(objInvalidReason)) {
                    stringBuilder.append("; ");
                    stringBuilder.append(objInvalidReason);
                }
                String invalidAllReason = stringBuilder.toString();

                dynamicObject.set("bankofferstatus", BankOfferEnum.INVALIDED.getCode());
                dynamicObject.set("bankofferfailureres", invalidAllReason);
                Long calPkid = dynamicObject.getLong("calpersonid");
                long id = dynamicObject.getLong("bankofferlog.id");
                calPersonIds.add(calPkid);
                payDetailLogIds.add(id);
                DynamicObject agencyDyn = detailIdAndAgencyEntryMap.get(dynamicObject.getLong("id"));
                if (agencyDyn != null) {
                    // The detail's pay state follows the pay state on its agency pay bill entry,
                    // mapped by AgentPayResultWriteBackHelper.getDetailPayState.
                    dynamicObject.set("paystate", AgentPayResultWriteBackHelper.getDetailPayState(agencyDyn.getString("paystate")));
                }
            }
            helper.update(dataEntities);

            AgencyPayWriteBackService service = new AgencyPayWriteBackService();
            // Runs after the details are saved, using the collected calpersonid values.
            service.updateCaltablePayState(calPersonIds);
        }
    }

    /**
     * Loads the bills with their entries and indexes each entry by its paydetail id; if two
     * entries name the same pay detail, the last one met wins.
     */
    private Map<Long/** 明细id */, DynamicObject/** 代发单分录 */> queryAgencyByDetailIds(Set<Long> agencyIds) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hsas_agencypaybill");
        String select = "id,entryentity,entryentity.paydetail,entryentity.paystate";
        QFilter filter = new QFilter("id", "in", agencyIds);
        DynamicObject[] query = serviceHelper.query(select, new QFilter[] { filter });
        // Returns null only when the query itself returns null; if no bills match, an empty map is
        // returned.
        if (query == null) {
            return null;
        }
        Map<Long/** 明细id */, DynamicObject/** 代发单分录 */> detailIdAndAgencyEntryMap = Maps.newHashMapWithExpectedSize(agencyIds.size());
        for (DynamicObject agencyDyn : query) {
            DynamicObjectCollection entry = agencyDyn.getDynamicObjectCollection("entryentity");
            entry.stream().forEach(obj -> {
                DynamicObject object = detailIdAndAgencyEntryMap.put(obj.getLong("paydetail.id"), obj);
            });
        }
        return detailIdAndAgencyEntryMap;
    }

    private boolean getBankOfferInvalidByIds(ExtendedDataEntity dataEntity) {
        DynamicObject dynamicObject = dataEntity.getDataEntity();
        String payState = dynamicObject.getString("paystate");
        String bankOfferStatus = dynamicObject.getString("bankofferstatus");
        Boolean abandonedStatus = dynamicObject.getBoolean("abandonedstatus");
        // For example, an unpaid, exported, not abandoned detail passes. A paid detail, or one
        // whose bank offer status is anything but EXPORTED, is removed from the operation.
        return !PayStateEnum.PAID.getCode().equals(payState) && BankOfferEnum.EXPORTED.getCode().equals(bankOfferStatus) && !abandonedStatus;
    }

}
