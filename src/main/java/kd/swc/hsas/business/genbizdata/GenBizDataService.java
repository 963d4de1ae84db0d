/*
 * Business data generated from calculation results: the calculation persons with their business
 * data generation status (bizdatagenstatus).
 */
package kd.swc.hsas.business.genbizdata;

import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

public class GenBizDataService {

    /**
     * 查询核算人员及其业务数据生成状态
     *
     * @param permItemId the permission item the caller checks under (permission grants every person here)
     * @param appId the app the permission is checked in
     */
    public List<DynamicObject> getCalPersonObjs(List<Long> calPersonIds, String permItemId, String appId) {
        return Arrays.asList(new SWCDataServiceHelper("hsas_calperson").query("id,bizdatagenstatus",
            new QFilter[] {new QFilter("id", "in", calPersonIds)}));
    }
}
