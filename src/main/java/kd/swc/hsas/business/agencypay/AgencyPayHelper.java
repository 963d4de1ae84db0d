/*
 * Helpers of the agency pay bill (hsas_agencypaybill): its default name, the cashier system its
 * details are paid through, which pay details it may hold, its payroll groups, and the current
 * user's permission on the payroll groups of bills.
 */
package kd.swc.hsas.business.agencypay;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.swc.hsas.common.enums.AgencyPayStateEnum;
import kd.swc.hsas.common.enums.BankOfferEnum;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.common.enums.OnHoldStatusEnum;
import kd.swc.hsbp.common.enums.PayStateEnum;
import kd.swc.hsbp.common.util.SWCStringUtils;

public final class AgencyPayHelper {
    /** "<org>代发单<bill no>", today's date standing in for a bill that has no number yet. */
    public static String createDefaultBillName(String billNo, String orgName) {
        String no = SWCStringUtils.isEmpty(billNo) ? new SimpleDateFormat("yyyyMMdd").format(new Date()) : billNo;
        return ResManager.loadKDString("{0}代发单{1}", "AgencyPayHelper_0", "swc-hsas-business",
                orgName == null ? "" : orgName, no);
    }

    /** The cashier system record (hsbs_cashintergrationsys), or null when there is none. */
    public static DynamicObject getCashInterGration(Long cashInterGrationId) {
        if (cashInterGrationId == null || cashInterGrationId == 0L) {
            return null;
        }
        return new SWCDataServiceHelper("hsbs_cashintergrationsys").loadSingle(cashInterGrationId);
    }

    /**
     * The pay details among detailIds that the bill may hold: of its org, paid through its cashier
     * system, in its payroll groups (when it names any), not abandoned, stopped or on hold, and
     * either unpaid and on no bill and no bank offer file, or failed in payment.
     */
    public static QFilter getQFilterByCashSystem(long billId, Set<Long> detailIds, List<Long> payrollGroupIds,
            long orgId, DynamicObject bill) {
        QFilter filter = new QFilter("id", "in", detailIds);
        filter.and("org.id", "=", orgId);
        filter.and("paysubjecthis.cashintergrationsys.id", "=", bill.getLong("cashintergrationsys.id"));
        if (!payrollGroupIds.isEmpty()) {
            filter.and("caltask.payrollgroup.id", "in", payrollGroupIds);
        }
        filter.and("abandonedstatus", "!=", Boolean.TRUE);
        filter.and("onholdstatus", "not in", Arrays.asList(String.valueOf(OnHoldStatusEnum.STATUS_STOPPAY.getCode()),
                String.valueOf(OnHoldStatusEnum.STATUS_ONHOLD.getCode()), String.valueOf(OnHoldStatusEnum.ABANDON.getCode())));
        QFilter unpaid = new QFilter("paystate", "=", PayStateEnum.UNPAY.getCode());
        unpaid.and("agencypaystate", "=", AgencyPayStateEnum.NOT_GENERATE.getCode());
        unpaid.and("bankofferstatus", "in", BankOfferEnum.getBankOfferArray());
        unpaid.or("paystate", "=", PayStateEnum.PAYFAIL.getCode());
        return filter.and(unpaid);
    }

    /** Adds a row to the bill's payroll groups (payrollgrpmul) for each group it doesn't hold yet. */
    public static void setPayRollGroups(DynamicObject bill, Set<Long> payRollGroupIds) {
        DynamicObjectCollection groups = bill.getDynamicObjectCollection("payrollgrpmul");
        Set<Long> held = groups.stream().map(g -> g.getLong("fbasedataid_id")).collect(Collectors.toSet());
        for (Long payRollGroupId : payRollGroupIds) {
            if (held.add(payRollGroupId)) {
                groups.addNew().set("fbasedataid_id", payRollGroupId);
            }
        }
    }

    /**
     * For each bill, whether the current user may act on all of its payroll groups, as the
     * permission service grants them.
     */
    public static Map<Long, Boolean> validateGrpPerm(String appId, String permItemId, List<Long> billIds) {
        Set<Long> grantedIds = SWCPermissionServiceHelper.getPermPayrollGroups(appId, permItemId);
        Map<Long, Boolean> result = new HashMap<>(billIds.size());
        DynamicObject[] bills = new SWCDataServiceHelper("hsas_agencypaybill").query("id,payrollgrpmul",
                new QFilter[] {new QFilter("id", "in", billIds)});
        for (DynamicObject bill : bills) {
            boolean permitted = grantedIds == null || bill.getDynamicObjectCollection("payrollgrpmul").stream()
                    .allMatch(g -> grantedIds.contains(g.getLong("fbasedataid_id")));
            result.put(bill.getLong("id"), permitted);
        }
        return result;
    }
}
