/*
 * Bank account changes of pay details: the notice message templates, the extension event of the
 * pay detail check, and the pay details whose bank card may still be changed.
 */
package kd.swc.hsas.business.modifybankaccount.helper;

import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.sdk.swc.hsas.common.events.paydetail.BankAccountModifyFilterEventArgs;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.enums.OnHoldStatusEnum;
import kd.swc.hsbp.common.enums.PayStateEnum;

public final class BankAccountModifyHelper {
    private static final String NOTICE_ENTITY = "hsas_bankaccountmodifynotice";

    /** Removes the notice message templates configured so far. */
    public static void deleteNoticeMsgTmpl() {
        new SWCDataServiceHelper(NOTICE_ENTITY).deleteByFilter(null);
    }

    /** The event in which extensions add their own filters to the pay detail check; none are installed. */
    public static BankAccountModifyFilterEventArgs beforeBankAccountModifyFilterEvent() {
        return new BankAccountModifyFilterEventArgs();
    }

    /**
     * Of the pay details, those whose bank card may be changed: not paid or in payment (unpaid or
     * failed), not on hold or stopped, in no other change bill, not abandoned, and paid to a card;
     * and passing the event's filters.
     */
    public static DynamicObject[] queryValidPkIdList(Set<Long> payDetailIds, BankAccountModifyFilterEventArgs event) {
        QFilter filter = new QFilter("id", "in", payDetailIds);
        filter.and(new QFilter("paystate", "in", new String[] {PayStateEnum.UNPAY.getCode(), PayStateEnum.PAYFAIL.getCode()}));
        filter.and(new QFilter("onholdstatus", "not in", new String[] {String.valueOf(OnHoldStatusEnum.STATUS_ONHOLD.getCode()),
            String.valueOf(OnHoldStatusEnum.STATUS_STOPPAY.getCode())}));
        filter.and(new QFilter("acctmodifybill", "in", new Object[] {null, 0L}));
        filter.and(new QFilter("abandonedstatus", "!=", "1"));
        filter.and(new QFilter("perbankcard", "is not null", null));
        event.getFilters().forEach(filter::and);
        return new SWCDataServiceHelper("hsas_paydetail").query("id", new QFilter[] {filter});
    }
}
