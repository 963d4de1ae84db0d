/*
 * Stand-in for the host platform's validator priority: First runs before the others.
 */
package kd.bos.entity.validate;

public enum ValidatePriority {
    First, Normal
}
