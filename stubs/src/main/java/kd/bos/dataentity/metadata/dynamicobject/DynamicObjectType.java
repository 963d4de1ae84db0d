/*
 * Stand-in for the host platform's record type: only the type's name (the entity number, or the
 * entry's key for entry rows) is kept; properties are whatever a record holds.
 */
package kd.bos.dataentity.metadata.dynamicobject;

public class DynamicObjectType {
    private final String name;

    public DynamicObjectType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return name;
    }
}
