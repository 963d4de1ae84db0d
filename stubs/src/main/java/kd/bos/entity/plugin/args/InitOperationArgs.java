/*
 * Stand-in for the host platform's first event of an operation, before anything is loaded.
 */
package kd.bos.entity.plugin.args;

public class InitOperationArgs {
}
