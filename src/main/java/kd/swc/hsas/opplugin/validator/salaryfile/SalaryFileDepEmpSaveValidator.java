/*
 * Declares no checks of its own and only extends SWCDataBaseValidator.
 */
package kd.swc.hsas.opplugin.validator.salaryfile;

import kd.swc.hsbp.opplugin.validator.SWCDataBaseValidator;

public class SalaryFileDepEmpSaveValidator extends SWCDataBaseValidator {

}
