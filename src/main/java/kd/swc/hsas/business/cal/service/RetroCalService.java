package kd.swc.hsas.business.cal.service;

import java.util.Date;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * 追补计算服务
 */
public class RetroCalService {

    /**
     * 档案的首次生效日期早于已核算期间的结束日期时，该档案需从首次生效日期起追补：记下追补日期（retrodate）
     *
     * @param fileFirstBsedMap 档案id -> 首次生效日期
     */
    public void checkAndSetSalaryFileRetroDate(Map<Long, Date> fileFirstBsedMap) {
        SWCDataServiceHelper calPersonHelper = new SWCDataServiceHelper("hsas_calperson");
        SWCDataServiceHelper fileHelper = new SWCDataServiceHelper("hsas_salaryfile");
        for (Map.Entry<Long, Date> entry : fileFirstBsedMap.entrySet()) {
            QFilter filter = new QFilter("salaryfile.id", "=", entry.getKey());
            filter.and("calpayrolltask.enddate", ">=", entry.getValue());
            if (!calPersonHelper.isExists(filter.toArray())) {
                continue;
            }
            DynamicObject file = fileHelper.loadSingle(entry.getKey());
            if (file != null) {
                file.set("retrodate", entry.getValue());
                fileHelper.updateOne(file);
            }
        }
    }
}
