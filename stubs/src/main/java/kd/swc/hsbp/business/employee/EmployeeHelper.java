/*
 * Stand-in for the payroll base library's employee helper: an employment relation is valid while
 * its data status is a valid one.
 */
package kd.swc.hsbp.business.employee;

import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.common.history.model.SWCHisBaseConstants;

public final class EmployeeHelper {
    public static QFilter getEmpposValidateFilter() {
        return new QFilter("datastatus", "in", SWCHisBaseConstants.getValidStatus());
    }
}
