/*
 * Stand-in for the HR base library's timeline constants, which a timeline op implements; no file
 * reads a constant, so it holds none.
 */
package kd.hr.hbp.common.constants.timeline;

public interface TimelineConstants {
}
