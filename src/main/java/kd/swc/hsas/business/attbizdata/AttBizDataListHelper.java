package kd.swc.hsas.business.attbizdata;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * Lookups of the attendance business data list.
 */
public class AttBizDataListHelper {
    /** The employees' position records (hrpi_empposorgrel) that match every filter of both lists. */
    public DynamicObject[] getEmpPosOrgRel(List<QFilter> employeeFilters, List<QFilter> orgFilters) {
        List<QFilter> filters = new ArrayList<>(employeeFilters);
        filters.addAll(orgFilters);
        return new SWCDataServiceHelper("hrpi_empposorgrel").query("id,number,employee,adminorg",
                filters.toArray(new QFilter[0]));
    }
}
