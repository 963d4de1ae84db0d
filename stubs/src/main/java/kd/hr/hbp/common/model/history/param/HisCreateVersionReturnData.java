/*
 * Stand-in for the HR history model's answer to creating versions; no caller reads it.
 */
package kd.hr.hbp.common.model.history.param;

public class HisCreateVersionReturnData {
}
