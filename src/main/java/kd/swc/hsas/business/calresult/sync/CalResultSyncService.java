/*
 * Takes synced calculation results into payroll accounting. Each group of results that share a
 * business key goes into one calculation task (hsas_calpayrolltask), found by the key's fields or
 * created; each result becomes a calculation person (hsas_calperson, under the synced record's id)
 * with a calculation result (hsas_caltable) whose item rows (caltableentry: category, item number,
 * salaryitem, calamountvalue) come from the mapped properties. Results without a payroll group
 * take their organisation's first payroll group (hsas_payrollgrp).
 */
package kd.swc.hsas.business.calresult.sync;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.swc.hsas.business.cal.helper.CalPersonListHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.enums.CalPayrollTaskStateEnum;
import kd.swc.hsbp.common.enums.CalStateEnum;
import kd.swc.hsbp.common.enums.PayStateEnum;

public class CalResultSyncService {

    /** The fields of the business key, as the task holds them. */
    private static final String[] TASK_REFS = {"org", "payrollscene", "periodtype", "calrule", "calfrequency"};

    private final SWCDataServiceHelper taskHelper = new SWCDataServiceHelper("hsas_calpayrolltask");
    private final SWCDataServiceHelper personHelper = new SWCDataServiceHelper("hsas_calperson");
    private final SWCDataServiceHelper resultHelper = new SWCDataServiceHelper("hsas_caltable");

    /**
     * 同步核算结果
     *
     * @param itemCategoryMap category to (property to item number)
     * @param taskMap the results by business key
     * @param orgIdSet the organisations of results without a payroll group
     * @param propertyKeys the properties of the results
     */
    public void handleSyncData(Map<String, Map<String, String>> itemCategoryMap, Map<String, List<DynamicObject>> taskMap,
        Set<Long> orgIdSet, List<String> propertyKeys) {
        // Only the first payroll group of each organisation, in id order, is kept; an organisation
        // with none gets no entry, and its results later fall back to group id 0.
        Map<Long, Long> orgPayrollGroups = new HashMap<>(16);
        SWCDataServiceHelper groupHelper = new SWCDataServiceHelper("hsas_payrollgrp");
        for (Long orgId : orgIdSet) {
            DynamicObject[] groups = groupHelper.query("id", new QFilter[] {new QFilter("org.id", "=", orgId)}, "id");
            if (groups.length > 0) {
                orgPayrollGroups.put(orgId, groups[0].getLong("id"));
            }
        }
        Set<String> itemNumbers = new HashSet<>(16);
        // The item numbers of every category are gathered so that salary items can be looked up by
        // number in one query.
        itemCategoryMap.values().forEach(propertyItems -> itemNumbers.addAll(propertyItems.values()));
        Map<String, Long> salaryItemIds = new HashMap<>(16);
        for (DynamicObject salaryItem : new SWCDataServiceHelper("hsbs_salaryitem").query("id,number",
            new QFilter[] {new QFilter("number", "in", itemNumbers)})) {
            // putIfAbsent keeps the first id read when two items share a number.
            salaryItemIds.putIfAbsent(salaryItem.getString("number"), salaryItem.getLong("id"));
        }
        for (List<DynamicObject> results : taskMap.values()) {
            // Every result in the list shares one business key, so the first result supplies the
            // task fields for all of them.
            DynamicObject first = results.get(0);
            // A result's own payroll group wins; otherwise its organisation's group from the map
            // is used, or 0 when the organisation had none.
            long payrollGroupId = first.getDynamicObject("payrollgroup") == null
                ? orgPayrollGroups.getOrDefault(first.getLong("org.id"), 0L) : first.getLong("payrollgroup.id");
            DynamicObject task = findOrCreateTask(first, payrollGroupId);
            for (DynamicObject result : results) {
                syncResult(task.getLong("id"), result, itemCategoryMap, salaryItemIds, propertyKeys);
            }
            // The count runs after every result of the group is saved, so the task's
            // calpersoncount covers persons from earlier syncs as well as these.
            CalPersonListHelper.updatePersonCount(task.getLong("id"));
        }
    }

    private DynamicObject findOrCreateTask(DynamicObject first, long payrollGroupId) {
        // A match needs every key field to be equal: payroll group, the five references, calcount,
        // start date and end date; any difference creates a new task.
        QFilter filter = new QFilter("payrollgroup", "=", payrollGroupId);
        for (String ref : TASK_REFS) {
            filter.and(new QFilter(ref, "=", first.getLong(ref + ".id")));
        }
        filter.and(new QFilter("calcount", "=", first.getInt("calcount")));
        filter.and(new QFilter("startdate", "=", first.getDate("startdate")));
        filter.and(new QFilter("enddate", "=", first.getDate("enddate")));
        DynamicObject task = taskHelper.queryOne("id", new QFilter[] {filter});
        if (task != null) {
            return task;
        }
        task = taskHelper.generateEmptyDynamicObject();
        for (String ref : TASK_REFS) {
            task.set(ref, first.getLong(ref + ".id"));
        }
        task.set("payrollgroup", payrollGroupId);
        task.set("calcount", first.getInt("calcount"));
        task.set("startdate", first.getDate("startdate"));
        task.set("enddate", first.getDate("enddate"));
        // A created task starts in the audit state, matching the persons, which are saved as
        // audited.
        task.set("taskstatus", CalPayrollTaskStateEnum.AUDIT.getCode());
        taskHelper.saveOne(task);
        return task;
    }

    private void syncResult(long taskId, DynamicObject result, Map<String, Map<String, String>> itemCategoryMap,
        Map<String, Long> salaryItemIds, List<String> propertyKeys) {
        // The synced record's id is reused as the person id, so syncing the same record again
        // updates that person instead of adding one.
        DynamicObject person = personHelper.loadSingle(result.getLong("id"));
        if (person == null) {
            person = personHelper.generateEmptyDynamicObject();
            person.set("id", result.getLong("id"));
        }
        // A calresultid of 0 means there is no result yet; a stored id whose result no longer
        // loads also gets a new one.
        DynamicObject calTable = person.getLong("calresultid") == 0 ? null : resultHelper.loadSingle(person.getLong("calresultid"));
        if (calTable == null) {
            calTable = resultHelper.generateEmptyDynamicObject();
        }
        calTable.set("caltask", taskId);
        calTable.set("salaryfile", result.getLong("salaryfile.id"));
        calTable.set("employee", result.getLong("employee.id"));
        DynamicObjectCollection items = calTable.getDynamicObjectCollection("caltableentry");
        // The old item rows are cleared so that the result holds exactly the rows of this sync.
        items.clear();
        itemCategoryMap.forEach((category, propertyItems) -> propertyItems.forEach((property, item) -> {
            // A row is added only for a property listed in propertyKeys that holds a value; for
            // example, a category mapping property a to item X, with a set to 12.5 on the result,
            // adds one row: the category, X, X's salary item id (0 if no item has that number),
            // and 12.5.
            if (propertyKeys.contains(property) && result.get(property) != null) {
                DynamicObject row = items.addNew();
                row.set("category", category);
                row.set("item", item);
                row.set("salaryitem", salaryItemIds.getOrDefault(item, 0L));
                row.set("calamountvalue", result.getBigDecimal(property));
            }
        }));
        // The result is saved before the person so that its id is available when the person links
        // to it.
        resultHelper.saveOne(calTable);
        // The cal ops read these as references (caltask.number, salaryfile.number).
        DynamicObject taskRef = taskHelper.generateEmptyDynamicObject();
        taskRef.set("id", taskId);
        DynamicObject fileRef = new SWCDataServiceHelper("hsas_salaryfile").generateEmptyDynamicObject();
        fileRef.set("id", result.getLong("salaryfile.id"));
        person.set("caltask", taskRef);
        person.set("calresultid", calTable.getLong("id"));
        person.set("salaryfile", fileRef);
        person.set("employee", result.getLong("employee.id"));
        person.set("calstatus", CalStateEnum.AUDIT.getCode());
        // Each sync resets paystatus to uncreated, even for a person that already had another
        // status.
        person.set("paystatus", PayStateEnum.UNCREATE.getCode());
        personHelper.saveOne(person);
    }
}
