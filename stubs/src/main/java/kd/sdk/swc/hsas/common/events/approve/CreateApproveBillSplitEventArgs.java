/*
 * Stand-in for the payroll SDK's event that lets an extension split the calculation records of a
 * new approval bill into several bills (bill key to record ids); no split leaves the map null.
 */
package kd.sdk.swc.hsas.common.events.approve;

import java.util.List;
import java.util.Map;

public class CreateApproveBillSplitEventArgs {
    private Map<String, List<Long>> calPersonIdSplitMap;

    public CreateApproveBillSplitEventArgs(Long calTaskId, List<Long> calPersonIds) {
    }

    public Map<String, List<Long>> getCalPersonIdSplitMap() {
        return calPersonIdSplitMap;
    }
}
