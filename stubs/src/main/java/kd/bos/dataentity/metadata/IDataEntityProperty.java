/*
 * Stand-in for the host platform's property of an entity's metadata.
 */
package kd.bos.dataentity.metadata;

public interface IDataEntityProperty {
    String getName();
}
