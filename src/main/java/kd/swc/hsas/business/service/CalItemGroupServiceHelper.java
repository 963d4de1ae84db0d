/*
 * Reads the salary items (hsbs_salaryitem) that match the caller's filters, returning only their
 * id, number, name and tax tag.
 */
package kd.swc.hsas.business.service;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * 算薪项目组服务：查询薪酬项目
 */
public final class CalItemGroupServiceHelper {

    /**
     * 按条件查询薪酬项目（编码、名称、个税标签）
     */
    public static DynamicObject[] getDataByFids(QFilter[] filters) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsbs_salaryitem");
        return helper.query("id,number,name,taxtag", filters);
    }
}
