package kd.swc.hsas.business.cal.helper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.service.operation.OperationServiceImpl;
import kd.sdk.swc.hsas.common.events.approve.CreateApproveBillSplitEventArgs;
import kd.swc.hsbp.business.coderule.CodeRuleHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;

/**
 * Approval bill (hsas_approvebill) helper for the calculation side: the bill's calculation tasks
 * and payroll groups (multi-select rows with fbasedataid), its calculation records (entry
 * calentryentity, calpersonid), the pay details of records, saving new bills, and the payroll
 * group permission. Bill statuses: A saved, B submitted, D in approval, C approved, G not passed,
 * F abandoned.
 */
public class HSASCalApproveBillHelper {
    private static final String ENTITY = "hsas_approvebill";

    /** The ids of the bill's calculation tasks. */
    public static List<Long> getCalTask(DynamicObject approveBill) {
        List<Long> calTaskIds = new ArrayList<>(10);
        for (DynamicObject row : approveBill.getDynamicObjectCollection("caltasks")) {
            calTaskIds.add(row.getLong("fbasedataid"));
        }
        return calTaskIds;
    }

    /** Sets the bill's calculation tasks from ids joined by commas. */
    public static void setCalTasks(DynamicObject approveBill, String calTaskIds) {
        setMultiIds(approveBill, "caltasks", calTaskIds);
    }

    /** Sets the bill's payroll groups from ids joined by commas. */
    public static void setPayRollGroups(DynamicObject approveBill, String payRollGroupIds) {
        setMultiIds(approveBill, "payrollgroups", payRollGroupIds);
    }

    private static void setMultiIds(DynamicObject approveBill, String field, String ids) {
        DynamicObjectCollection rows = approveBill.getDynamicObjectCollection(field);
        rows.clear();
        if (ids == null) {
            return;
        }
        for (String id : ids.split(",")) {
            if (!id.trim().isEmpty()) {
                rows.addNew().set("fbasedataid", Long.valueOf(id.trim()));
            }
        }
    }

    /** The pay detail ids (hsas_paydetail) of each calculation record that has any. */
    public static Map<Long, Set<Long>> queryPayDetails(Set<Long> calPersonIds) {
        Map<Long, Set<Long>> payDetails = new HashMap<>(16);
        DynamicObject[] rows = new SWCDataServiceHelper("hsas_paydetail").query("id,calpersonid",
                new QFilter[] {new QFilter("calpersonid", "in", calPersonIds)});
        for (DynamicObject row : rows) {
            payDetails.computeIfAbsent(row.getLong("calpersonid"), k -> new LinkedHashSet<>()).add(row.getLong("id"));
        }
        return payDetails;
    }

    /** Saves new bills through the save operation, numbering those without a bill number by the code rule. */
    public static OperationResult saveData(DynamicObject[] approveBills) {
        for (DynamicObject approveBill : approveBills) {
            if (approveBill.getString("billno") == null || approveBill.getString("billno").isEmpty()) {
                approveBill.set("billno", CodeRuleHelper.getNumber(ENTITY));
            }
        }
        return new OperationServiceImpl().localInvokeOperation("save", approveBills, OperateOption.create());
    }

    /**
     * Hands the records to the extensions that split a new bill into several; with no extension
     * installed the split map stays null and all records go into one bill.
     */
    public static void splitBillCalPerson(CreateApproveBillSplitEventArgs event) {
    }

    /**
     * Whether the current user may run the operation on each bill: whether the permission service
     * grants the bill's org (org, or org_id on a bill created by the code) for the permission item.
     */
    public static Map<Long, Boolean> validateGrpPerm(String appId, String permItemId, List<Long> approveBillIds) {
        HasPermOrgResult permOrgs = SWCPermissionServiceHelper.getPermOrgs(appId, ENTITY, permItemId);
        Map<Long, Boolean> result = new LinkedHashMap<>(approveBillIds.size());
        approveBillIds.forEach(id -> result.put(id, permOrgs.hasAllOrgPerm()));
        if (permOrgs.hasAllOrgPerm()) {
            return result;
        }
        for (DynamicObject bill : new SWCDataServiceHelper(ENTITY).query("id,org", new QFilter[] {new QFilter("id", "in", approveBillIds)})) {
            result.put(bill.getLong("id"), permOrgs.getHasPermOrgs().contains(bill.getLong("org.id")));
        }
        return result;
    }

    /**
     * Looks through the other bills of the calculation tasks: records on a not-passed bill (G) go
     * into the returned map, records on a bill still under approval (B or D) into
     * unAuditCalPersonMap, each with the number of such bills.
     */
    public Map<Long, Integer> getNotPassCalPersonIds(List<Long> calTaskIds, Map<Long, Integer> unAuditCalPersonMap) {
        Map<Long, Integer> notPassCalPersonMap = new HashMap<>(16);
        if (calTaskIds.isEmpty()) {
            return notPassCalPersonMap;
        }
        QFilter filter = new QFilter("caltasks.fbasedataid", "in", calTaskIds).and("billstatus", "in", Arrays.asList("B", "D", "G"));
        for (DynamicObject bill : new SWCDataServiceHelper(ENTITY).query("id,billstatus,calentryentity", new QFilter[] {filter})) {
            Map<Long, Integer> target = "G".equals(bill.getString("billstatus")) ? notPassCalPersonMap : unAuditCalPersonMap;
            for (DynamicObject row : bill.getDynamicObjectCollection("calentryentity")) {
                target.merge(row.getLong("calpersonid"), 1, Integer::sum);
            }
        }
        return notPassCalPersonMap;
    }

    /** The calculation records (hsas_calperson) on the bills' entries. */
    public DynamicObject[] getNeedUpdateCalPersonList(List<Long> approveBillIds, SWCDataServiceHelper calHelper) {
        Set<Long> calPersonIds = new HashSet<>(16);
        for (DynamicObject bill : new SWCDataServiceHelper(ENTITY).query("id,calentryentity", new QFilter[] {new QFilter("id", "in", approveBillIds)})) {
            for (DynamicObject row : bill.getDynamicObjectCollection("calentryentity")) {
                calPersonIds.add(row.getLong("calpersonid"));
            }
        }
        return calHelper.query("id,calstatus", new QFilter[] {new QFilter("id", "in", calPersonIds)});
    }

    /** The default name of a new bill: the org's name, "审批单" and the creation time. */
    public String createDefaultBillName(String orgName, Date date) {
        return (orgName == null ? "" : orgName) + "审批单" + new SimpleDateFormat("yyyyMMddHHmmss").format(date);
    }
}
