/*
 * Stand-in for the host platform's last event of an operation.
 */
package kd.bos.entity.plugin.args;

public class ReturnOperationArgs {
}
