/*
 * Stand-in for the host platform's code rule; callers only ask whether an entity has one.
 */
package kd.bos.coderule.api;

public class CodeRuleInfo {
}
