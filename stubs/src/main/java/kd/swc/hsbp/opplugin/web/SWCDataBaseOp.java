/*
 * Stand-in for the payroll base library's operation plug-in base: the platform's plug-in base.
 */
package kd.swc.hsbp.opplugin.web;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;

public class SWCDataBaseOp extends AbstractOperationServicePlugIn {
    /** The app whose permissions are checked: the operation's "checkRightAppId" option, else the given app. */
    public String getCheckRightAppId(String appId) {
        return getOption().getVariableValue("checkRightAppId", appId);
    }
}
