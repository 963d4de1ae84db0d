/*
 * Stand-in for the HR base library's timeline constants; no file reads any of them.
 */
package kd.hr.hbp.common.constants.timeline;

public interface TimelineConstants {
}
