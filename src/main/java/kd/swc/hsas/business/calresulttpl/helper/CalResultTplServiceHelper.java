/*
 * Calculation result templates: finds the other default templates of payroll groups and writes
 * templates back.
 */
package kd.swc.hsas.business.calresulttpl.helper;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

public class CalResultTplServiceHelper {

    private final SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calresulttpl");

    /**
     * 查询适用这些薪资核算组的其他默认模板
     */
    public DynamicObject[] getCalResultTplIsDefaultInfo(List<Long> payRollGroupIds, Long calResultTplId) {
        // Default is matched as the string "1", and the template being edited is left out by id,
        // so the result holds only the other defaults that share at least one of the payroll
        // groups.
        QFilter filter = new QFilter("isdefault", "=", "1");
        filter.and(new QFilter("payrollgroups.fbasedataid_id", "in", payRollGroupIds));
        filter.and(new QFilter("id", "!=", calResultTplId));
        return helper.query("id,isdefault", new QFilter[] {filter});
    }

    /**
     * Writes the given templates back in one update, with whatever field values the caller has set
     * on them.
     */
    public void updateCalResultDefaultInfo(DynamicObject[] calResultTpls) {
        helper.update(calResultTpls);
    }
}
