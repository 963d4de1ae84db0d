/*
 * Cost allocation of calculation tasks: the calculated persons of a task, and the removal of the
 * allocation details (pcs_allotdetail) of tasks, after which their persons read as not allocated
 * (allotstatus "A").
 */
package kd.swc.hsas.business.cost.helper;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

public final class CostCreateAllotDetailHelper {
    public static DynamicObject[] queryCalPersonsByCalTaskList(String selectProperties, long calTaskId) {
        return new SWCDataServiceHelper("hsas_calperson").query(selectProperties,
                new QFilter[] {new QFilter("caltask.id", "=", calTaskId)});
    }

    public static void deleteAllotTaskAndDetail(List<Long> calTaskIds) {
        QFilter taskFilter = new QFilter("caltask.id", "in", calTaskIds);
        new SWCDataServiceHelper("pcs_allotdetail").deleteByFilter(new QFilter[] {taskFilter});
        SWCDataServiceHelper calPersonHelper = new SWCDataServiceHelper("hsas_calperson");
        DynamicObject[] calPersons = calPersonHelper.query("id,allotstatus", new QFilter[] {taskFilter});
        for (DynamicObject calPerson : calPersons) {
            calPerson.set("allotstatus", "A");
        }
        calPersonHelper.update(calPersons);
    }
}
