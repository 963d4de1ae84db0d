package kd.swc.hsas.business.approve;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.swc.hsas.common.dto.ApproveBillAccountDTO;
import kd.swc.hsas.common.enums.HSASErrInfoEnum;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * Approval bill (hsas_approvebill) services: loading bills and their calculation records, the
 * template switches, the overview entries (one row per calculation task with its record count),
 * the item account overview (hsas_itemaccount, one row per bill and salary item) and the link from
 * pay details to their bill.
 */
public class ApproveBillService {
    /** The largest amount an overview value holds: 13 integer digits. */
    private static final BigDecimal OVERVIEW_MAX = new BigDecimal("10000000000000");

    public static DynamicObject[] getApproveBillList(List<Long> approveBillIds, SWCDataServiceHelper helper) {
        return helper.query("id,billno,billstatus,calentryentity.calpersonid", new QFilter[] {new QFilter("id", "in", approveBillIds)});
    }

    public static DynamicObject[] getCalPersonList(List<Long> calPersonIds) {
        return new SWCDataServiceHelper("hsas_calperson").query(
                "id,paystatus,salarystatus,onholdstatus,calstatus,salaryfilev.number,caltask", new QFilter[] {new QFilter("id", "in", calPersonIds)});
    }

    /** Whether bills of the template get one entry row per pay detail. */
    public static Boolean isPayDetail(DynamicObject approveBillTpl) {
        return approveBillTpl != null && approveBillTpl.getBoolean("ispaydetail");
    }

    /** Whether the template takes on-hold records into its bills. */
    public static boolean getApproveBillTplIsOnHold(DynamicObject approveBillTpl) {
        return approveBillTpl != null && approveBillTpl.getBoolean("isonhold");
    }

    /** Sums the salary item amounts of the calculation result tables (hsas_caltable, entry caltableentry) per item. */
    public static ApproveBillAccountDTO getItemInfoInCalTable(Set<Long> calTableIds) {
        Map<Long, BigDecimal> itemValueMap = new LinkedHashMap<>(16);
        DynamicObject[] calTables = new SWCDataServiceHelper("hsas_caltable").query("id,caltableentry",
                new QFilter[] {new QFilter("id", "in", calTableIds)});
        for (DynamicObject calTable : calTables) {
            for (DynamicObject row : calTable.getDynamicObjectCollection("caltableentry")) {
                BigDecimal value = row.getBigDecimal("calamountvalue");
                itemValueMap.merge(row.getLong("salaryitem"), value == null ? BigDecimal.ZERO : value, BigDecimal::add);
            }
        }
        return new ApproveBillAccountDTO(itemValueMap);
    }

    /** Adds the item totals to the bill's item account rows; a total beyond 13 integer digits fails with the overflow error. */
    public static void updateItemAccountDy(ApproveBillAccountDTO approveBillAccountDTO) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_itemaccount");
        Long approveBillId = approveBillAccountDTO.getApproveBillId();
        List<DynamicObject> accounts = new ArrayList<>(approveBillAccountDTO.getItemValueMap().size());
        Map<Long, DynamicObject> storedAccounts = new HashMap<>(16);
        for (DynamicObject stored : helper.query("id,approvebill,salaryitem,amount",
                new QFilter[] {new QFilter("approvebill", "=", approveBillId)})) {
            storedAccounts.putIfAbsent(stored.getLong("salaryitem"), stored);
        }
        for (Map.Entry<Long, BigDecimal> item : approveBillAccountDTO.getItemValueMap().entrySet()) {
            DynamicObject account = storedAccounts.get(item.getKey());
            if (account == null) {
                account = helper.generateEmptyDynamicObject();
                account.set("approvebill", approveBillId);
                account.set("salaryitem", item.getKey());
                account.set("amount", BigDecimal.ZERO);
            }
            BigDecimal amount = account.getBigDecimal("amount").add(item.getValue());
            if (amount.abs().compareTo(OVERVIEW_MAX) >= 0) {
                HSASErrInfoEnum overflow = HSASErrInfoEnum.APPROVE_BILL_OVERVIEW_VALUE_OVERFLOW;
                throw new KDBizException(new ErrorCode(overflow.getErrCode(), overflow.getErrMsg()));
            }
            account.set("amount", amount);
            accounts.add(account);
        }
        helper.save(accounts.toArray(new DynamicObject[0]));
    }

    /** Links the pay details of the calculation records to the bill. */
    public static void updatePayDetail(Long approveBillId, List<Long> calPersonIds) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_paydetail");
        DynamicObject[] payDetails = helper.query("id,approvebill", new QFilter[] {new QFilter("calpersonid", "in", calPersonIds)});
        // A reference, as the pay detail ops read it (approvebill.billstatus).
        DynamicObject approveBill = new SWCDataServiceHelper("hsas_approvebill").generateEmptyDynamicObject();
        approveBill.set("id", approveBillId);
        for (DynamicObject payDetail : payDetails) {
            payDetail.set("approvebill", approveBill);
        }
        helper.update(payDetails);
    }

    /** Adds the calculation records to the bill's overview: per calculation task, the number of records. */
    public void synCalOverViewEntry(Long approveBillId, List<Long> calPersonIds) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_approvebill");
        DynamicObject approveBill = helper.loadSingle(approveBillId);
        if (approveBill == null || calPersonIds.isEmpty()) {
            return;
        }
        Map<Long, Integer> taskCounts = new LinkedHashMap<>(16);
        for (DynamicObject calPerson : getCalPersonList(calPersonIds)) {
            taskCounts.merge(calPerson.getLong("caltask.id"), 1, Integer::sum);
        }
        DynamicObjectCollection overview = approveBill.getDynamicObjectCollection("overviewentryentity");
        for (Map.Entry<Long, Integer> taskCount : taskCounts.entrySet()) {
            DynamicObject row = null;
            for (DynamicObject existing : overview) {
                if (existing.getLong("caltask") == taskCount.getKey()) {
                    row = existing;
                }
            }
            if (row == null) {
                row = overview.addNew();
                row.set("caltask", taskCount.getKey());
                row.set("personcount", 0L);
            }
            row.set("personcount", row.getLong("personcount") + taskCount.getValue());
        }
        helper.updateOne(approveBill);
    }
}
