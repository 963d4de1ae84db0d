/*
 * Stand-in for the payroll base library's validator base: the platform's validator base, whose
 * own common checks come from entity metadata that this stand-in doesn't have, so validate() adds
 * nothing of its own.
 */
package kd.swc.hsbp.opplugin.validator;

import kd.bos.entity.validate.AbstractValidator;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;

public class SWCDataBaseValidator extends AbstractValidator {
    @Override
    public void validate() {
    }

    public String getCheckRightAppId(String appId) {
        return SWCPermissionServiceHelper.getCheckRightAppId(this, appId);
    }
}
