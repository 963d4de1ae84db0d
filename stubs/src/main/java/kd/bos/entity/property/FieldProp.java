/*
 * Stand-in for the host platform's field of an entity's metadata: its name, default value, the
 * entity it refers to (a reference field) and its column where that isn't f + name (+ id).
 */
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class FieldProp implements IDataEntityProperty {
    private final String name;
    private final Object defValue;
    private final String refEntity;
    private final String column;

    public FieldProp(String name, Object defValue, String refEntity, String column) {
        this.name = name;
        this.defValue = defValue;
        this.refEntity = refEntity;
        this.column = column != null ? column : "f" + name + (refEntity != null ? "id" : "");
    }

    @Override
    public String getName() {
        return name;
    }

    public Object getDefValue() {
        return defValue;
    }

    /** The entity a reference field refers to, null for a plain field. */
    public String getRefEntity() {
        return refEntity;
    }

    public String getColumn() {
        return column;
    }
}
