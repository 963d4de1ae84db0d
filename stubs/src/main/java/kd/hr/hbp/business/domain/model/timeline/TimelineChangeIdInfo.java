/*
 * Stand-in for the HR base library's account of what a timeline save changed: the ids of the
 * versions it removed.
 */
package kd.hr.hbp.business.domain.model.timeline;

import java.util.ArrayList;
import java.util.List;

public class TimelineChangeIdInfo {
    private List<Long> removeDataIds = new ArrayList<>();

    public List<Long> getRemoveDataIds() {
        return removeDataIds;
    }

    public void setRemoveDataIds(List<Long> removeDataIds) {
        this.removeDataIds = removeDataIds;
    }
}
