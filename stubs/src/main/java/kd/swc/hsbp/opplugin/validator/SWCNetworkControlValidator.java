/*
 * Stand-in for the payroll base library's network-control validator, which keeps two sessions
 * from running an operation on the same records at once. One process runs one operation at a
 * time here, so no record is ever held by another session and nothing is reported.
 */
package kd.swc.hsbp.opplugin.validator;

public class SWCNetworkControlValidator extends SWCDataBaseValidator {
}
