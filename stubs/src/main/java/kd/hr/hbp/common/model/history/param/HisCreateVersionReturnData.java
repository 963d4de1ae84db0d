/*
 * Stand-in for the HR base library's history model answer to creating versions; no caller reads it.
 */
package kd.hr.hbp.common.model.history.param;

public class HisCreateVersionReturnData {
}
