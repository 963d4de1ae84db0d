/*
 * Stand-in for the payroll SDK's extension event before pay details are checked for a bank
 * account change: the filters that extensions add to the check.
 */
package kd.sdk.swc.hsas.common.events.paydetail;

import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;

public class BankAccountModifyFilterEventArgs {
    private final List<QFilter> filters = new ArrayList<>();

    public List<QFilter> getFilters() {
        return filters;
    }
}
