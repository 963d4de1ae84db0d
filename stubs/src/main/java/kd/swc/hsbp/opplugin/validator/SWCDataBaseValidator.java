/*
 * Stand-in for the payroll base library's validator base: the platform's validator base, whose
 * own common checks come from entity metadata that this stand-in doesn't have, so validate() adds
 * nothing of its own.
 */
package kd.swc.hsbp.opplugin.validator;

import kd.bos.entity.validate.AbstractValidator;

public class SWCDataBaseValidator extends AbstractValidator {
    @Override
    public void validate() {
    }

    /** The app whose permissions are checked: the option's checkRightAppId, else the given one. */
    public String getCheckRightAppId(String defaultAppId) {
        return getOption().getVariableValue("checkRightAppId", defaultAppId);
    }
}
