/*
 * Marks on calculation persons in the salary detail result list (hsas_calpersonmark), deleted
 * together with the persons of a task.
 */
package kd.swc.hsas.business.salarydeatilresult.helper;

import java.util.Set;

import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

public class SalaryDetailResultMarkListHelper {

    /**
     * 删除任务下的核算人员及其标记
     */
    public void delCalPersonAndDelCalPersonMark(Long calTaskId, Set<Long> calPersonIds) {
        QFilter personFilter = new QFilter("id", "in", calPersonIds);
        personFilter.and(new QFilter("caltask.id", "=", calTaskId));
        new SWCDataServiceHelper("hsas_calperson").deleteByFilter(new QFilter[] {personFilter});
        new SWCDataServiceHelper("hsas_calpersonmark").deleteByFilter(new QFilter[] {new QFilter("calperson", "in", calPersonIds)});
    }
}
