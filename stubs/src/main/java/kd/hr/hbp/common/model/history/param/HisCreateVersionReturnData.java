/*
 * Stand-in for the HR base library's history model answer to creating versions: the versions created.
 */
package kd.hr.hbp.common.model.history.param;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

public class HisCreateVersionReturnData {
    private final List<DynamicObject> versions;

    public HisCreateVersionReturnData(List<DynamicObject> versions) {
        this.versions = versions;
    }

    public List<DynamicObject> getVersions() {
        return versions;
    }
}
