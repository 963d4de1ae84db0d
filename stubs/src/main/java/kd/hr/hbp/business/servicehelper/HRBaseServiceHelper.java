/*
 * Stand-in for the HR base library's data service of one entity, on the in-memory store: loads
 * whole records, queries flat rows, saves, updates and deletes.
 */
package kd.hr.hbp.business.servicehelper;

import host.Query;
import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class HRBaseServiceHelper {
    private String entityName;

    public HRBaseServiceHelper(String entityName) {
        this.entityName = entityName;
    }

    public static HRBaseServiceHelper create(String entityName) {
        return new HRBaseServiceHelper(entityName);
    }

    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }

    public DynamicObject generateEmptyDynamicObject() {
        return new DynamicObject(new DynamicObjectType(entityName));
    }

    /** A record of the entity with the key property set to pk: the stored one where there is one. */
    public DynamicObject generateDynamicObject(Object pk, String pkProperty) {
        DynamicObject stored = "id".equals(pkProperty) ? Store.load(entityName, pk) : null;
        if (stored != null) {
            return stored;
        }
        DynamicObject obj = generateEmptyDynamicObject();
        obj.set(pkProperty, pk);
        return obj;
    }

    /** A new empty entry of the record, of the entry's type; the record keeps its own entry until it is set. */
    public DynamicObjectCollection generateEmptyEntryCollection(DynamicObject dataEntity, String entryName) {
        return new DynamicObjectCollection(new DynamicObjectType(entryName), dataEntity);
    }

    /** Whole records that match. */
    public DynamicObject[] query(QFilter[] filters) {
        return query(null, filters);
    }

    /** Whole records that match. */
    public DynamicObject[] query(String selectProperties, QFilter[] filters) {
        return query(selectProperties, filters, null);
    }

    /** The whole records with the ids. */
    public DynamicObject[] query(Object[] pks) {
        return loadDynamicObjectArray(pks);
    }

    public DynamicObject[] query(String selectProperties, QFilter[] filters, String orderBy) {
        return Query.records(entityName, filters, orderBy).toArray(new DynamicObject[0]);
    }

    /** Whole records that match. */
    public DynamicObject[] load(String selectProperties, QFilter[] filters) {
        return query(selectProperties, filters);
    }

    /** The first whole record that matches, or null. */
    public DynamicObject queryOne(String selectProperties, QFilter[] filters) {
        return BusinessDataServiceHelper.loadSingleFromCache(entityName, selectProperties, filters);
    }

    public DynamicObject queryOne(String selectProperties, Object pk) {
        return loadSingle(pk);
    }

    public DynamicObject queryOne(Object pk) {
        return loadSingle(pk);
    }

    /** The first whole record that matches, or null. */
    public DynamicObject loadOne(String selectProperties, QFilter[] filters) {
        return queryOne(selectProperties, filters);
    }

    public DynamicObject loadSingle(Object pk) {
        return Store.load(entityName, pk);
    }

    /** Flat rows of the selected fields. */
    public DynamicObjectCollection queryOriginalCollection(String selectFields, QFilter[] filters) {
        return queryOriginalCollection(selectFields, filters, null);
    }

    public DynamicObjectCollection queryOriginalCollection(String selectFields, QFilter[] filters, String orderBy) {
        return Query.rows(entityName, selectFields, filters, orderBy);
    }

    public DynamicObject[] queryOriginalArray(String selectFields, QFilter[] filters) {
        return queryOriginalCollection(selectFields, filters).toArray(new DynamicObject[0]);
    }

    public DynamicObject[] loadDynamicObjectArray(Object[] pks) {
        return Query.records(entityName, new QFilter[] {new QFilter("id", "in", pks)}, null).toArray(new DynamicObject[0]);
    }

    public DynamicObject[] loadDynamicObjectArray(QFilter[] filters) {
        return query(null, filters);
    }

    public boolean isExists(QFilter[] filters) {
        return !Query.records(entityName, filters, null).isEmpty();
    }

    public void save(DynamicObject[] dataEntities) {
        SaveServiceHelper.save(dataEntities);
    }

    public void save(DynamicObjectCollection dataEntities) {
        save(dataEntities.toArray(new DynamicObject[0]));
    }

    public void saveOne(DynamicObject dataEntity) {
        Store.save(dataEntity);
    }

    public void update(DynamicObject[] dataEntities) {
        save(dataEntities);
    }

    public void updateOne(DynamicObject dataEntity) {
        Store.save(dataEntity);
    }

    public void deleteByFilter(QFilter[] filters) {
        for (DynamicObject record : Query.records(entityName, filters, null)) {
            Store.delete(entityName, record.getPkValue());
        }
    }

    public void delete(Object[] pks) {
        for (Object pk : pks) {
            Store.delete(entityName, pk);
        }
    }

    public void deleteOne(Object pk) {
        Store.delete(entityName, pk);
    }
}
