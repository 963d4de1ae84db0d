/*
 * Cover (write-off) data of calculation results (hsas_calresultcover), kept per calculation person.
 */
package kd.swc.hsas.business.cal.helper;

import java.util.List;

import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

public class CalResultCoverHelper {

    /**
     * 清除核算人员的核算结果冲销数据
     */
    public static void cleanPersonCoverData(List<Long> calPersonIds) {
        new SWCDataServiceHelper("hsas_calresultcover").deleteByFilter(new QFilter[] {new QFilter("calpersonid", "in", calPersonIds)});
    }
}
