/*
 * Invalidates bank report log records and carries the invalidation over to their pay details. The
 * validator added in onAddValidators runs first. beginOperationTransaction then flags each log as
 * failed, using the reason passed in the option variable "text" and the current time, and saves
 * the logs. It passes their ids to setPayDetailInvalidByLogId. That method finds the linked pay
 * details that are unpaid, not abandoned and not yet invalided, marks them invalided with a
 * timestamped reason, saves them and has AgencyPayWriteBackService refresh the pay state for their
 * calpersonid values.
 */
package kd.swc.hsas.opplugin.web.bankoffer;

import com.google.common.collect.Sets;

import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.swc.hsas.business.agencypay.AgencyPayWriteBackService;
import kd.swc.hsas.common.enums.BankOfferEnum;
import kd.swc.hsas.opplugin.validator.bankoffer.BankOfferLogInvalidValidator;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.enums.PayStateEnum;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * 银行报盘记录作废
 */
public final class BankOfferLogInvalidOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs args) {
        // These fields are loaded so that the values set in beginOperationTransaction exist on the
        // data entities before they are saved.
        List<String> fieldKeys = args.getFieldKeys();
        fieldKeys.add("number");
        fieldKeys.add("isfailure");
        fieldKeys.add("failurereason");
        fieldKeys.add("creator");
        fieldKeys.add("failuretime");
    }

    @Override
    public void onAddValidators(final AddValidatorsEventArgs args) {
        args.addValidator(new BankOfferLogInvalidValidator());
    }

    @Override
    public void beginOperationTransaction(final BeginOperationTransactionArgs args) {
        DynamicObject[] dataEntities = args.getDataEntities();
        OperateOption option = this.getOption();
        Map<String, String> variables = option.getVariables();
        Set<Long> payDetailLogIds = Sets.newHashSetWithExpectedSize(dataEntities.length);
        // The same reason text goes on every log here and, with a time suffix, on every affected
        // pay detail.
        String invalidReason = variables.get("text");
        for (DynamicObject entity : dataEntities) {
            Long id = entity.getLong("id");
            entity.set("isfailure", Boolean.TRUE);
            entity.set("failurereason", invalidReason);
            entity.set("failuretime", new Date());
            // 收集银行报盘记录ID.更新明细状态时需要使用
            payDetailLogIds.add(id);
        }
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_bankreportlog");
        // Logs are saved before the pay details are queried and changed.
        helper.update(dataEntities);

        setPayDetailInvalidByLogId(payDetailLogIds, invalidReason);
    }

    private void setPayDetailInvalidByLogId(Set<Long> payDetailLogIds, String invalidReason) {
        SWCDataServiceHelper detailHelper = new SWCDataServiceHelper("hsas_paydetail");

        // Only details still awaiting payment, and not already invalided or abandoned, are
        // changed; paid or abandoned details keep their bank offer status.
        QFilter filter = new QFilter("bankofferlog", "in", payDetailLogIds);
        filter.and(new QFilter("bankofferstatus", "!=", BankOfferEnum.INVALIDED.getCode()));
        filter.and(new QFilter("abandonedstatus", "=", "0"));
        filter.and(new QFilter("paystate", "=", PayStateEnum.UNPAY.getCode()));

        QFilter[] filters = {filter};
        String selectProperties = "calpersonid,bankofferlog,bankofferstatus,bankofferfailureres";
        DynamicObject[] payDetails = detailHelper.query(selectProperties, filters);
        Set<Long> calTableIds = new HashSet<>(payDetails.length);

        // For a reason R the prefix becomes R, a space and the formatted current time. A detail
        // with an earlier reason E ends up with that prefix, then "; ", then E.
        invalidReason = invalidReason + " ";
        invalidReason = invalidReason + SWCDateTimeUtils.format(new Date());
        for (DynamicObject payDetail : payDetails) {
            long bankOfferLogId = payDetail.getLong("bankofferlog.id");
            if (payDetailLogIds.contains(bankOfferLogId)) {
                String objInvalidReason = payDetail.getString("bankofferfailureres");
                StringBuilder stringBuilder = new StringBuilder();
                stringBuilder.append(invalidReason);
                if (SWCStringUtils.isNotEmpty(objInvalidReason)) {
                    stringBuilder.append("; ");
                    stringBuilder.append(objInvalidReason);
                }
                String invalidAllReason = stringBuilder.toString();

                payDetail.set("bankofferstatus", BankOfferEnum.INVALIDED.getCode());
                payDetail.set("bankofferfailureres", invalidAllReason);
                // calpersonid values are gathered so that updateCaltablePayState runs once for the
                // whole batch after the details are saved.
                calTableIds.add(payDetail.getLong("calpersonid"));
            }
        }
        detailHelper.update(payDetails);

        AgencyPayWriteBackService service = new AgencyPayWriteBackService();
        service.updateCaltablePayState(calTableIds);
    }

}
