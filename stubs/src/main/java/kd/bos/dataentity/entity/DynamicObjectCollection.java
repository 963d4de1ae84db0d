/*
 * Stand-in for the host platform's entry collection: a list of rows of one entry type, kept with
 * the record that owns it; addNew() adds a row of that type. It keeps the rows taken out of it, for
 * the save to delete.
 */
package kd.bos.dataentity.entity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.Predicate;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {
    private static final long serialVersionUID = 1L;
    private final DynamicObjectType type;
    private DynamicObject parent;
    private final List<DynamicObject> removedRows = new ArrayList<>();

    public DynamicObjectCollection() {
        this(new DynamicObjectType("entry"), null);
    }

    public DynamicObjectCollection(DynamicObjectType type, Object parent) {
        this.type = type;
        this.parent = parent instanceof DynamicObject ? (DynamicObject) parent : null;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    /** The rows taken out of the collection, or out of the one it replaced. */
    public List<DynamicObject> getRemovedRows() {
        return removedRows;
    }

    void setParent(DynamicObject parent) {
        this.parent = parent;
        for (DynamicObject row : this) {
            row.setParent(parent);
        }
    }

    public DynamicObject addNew() {
        DynamicObject row = new DynamicObject(type);
        add(row);
        return row;
    }

    @Override
    public boolean add(DynamicObject row) {
        row.setParent(parent);
        return super.add(row);
    }

    @Override
    public boolean addAll(Collection<? extends DynamicObject> rows) {
        for (DynamicObject row : rows) {
            add(row);
        }
        return !rows.isEmpty();
    }

    /** Also what an iterator's remove calls. */
    @Override
    public DynamicObject remove(int index) {
        DynamicObject row = super.remove(index);
        removedRows.add(row);
        return row;
    }

    @Override
    public boolean remove(Object row) {
        int index = indexOf(row);
        if (index < 0) {
            return false;
        }
        remove(index);
        return true;
    }

    @Override
    public boolean removeAll(Collection<?> rows) {
        boolean removed = false;
        for (int i = size() - 1; i >= 0; i--) {
            if (rows.contains(get(i))) {
                remove(i);
                removed = true;
            }
        }
        return removed;
    }

    @Override
    public boolean removeIf(Predicate<? super DynamicObject> filter) {
        return removeAll(stream().filter(filter).toList());
    }

    @Override
    public void clear() {
        removedRows.addAll(this);
        super.clear();
    }
}
