package kd.swc.hsas.business.onhold.helper;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * 待定数据核算单帮助类
 */
public final class OnHoldBillHelper {
    private OnHoldBillHelper() {
    }

    /**
     * 按薪资档案同步待定档案数据（hsas_onholdfile）的员工和薪资核算组
     */
    public static void updateOnHoldDataBySalaryFileBoId(List<Long> salaryFileBoIds) {
        SWCDataServiceHelper onHoldFileHelper = new SWCDataServiceHelper("hsas_onholdfile");
        SWCDataServiceHelper fileHelper = new SWCDataServiceHelper("hsas_salaryfile");
        DynamicObject[] onHoldFiles = onHoldFileHelper.query("salaryfile,employee,payrollgroup",
            new QFilter("salaryfile.id", "in", salaryFileBoIds).toArray());
        for (DynamicObject onHoldFile : onHoldFiles) {
            DynamicObject file = fileHelper.loadSingle(onHoldFile.getLong("salaryfile.id"));
            if (file != null) {
                onHoldFile.set("employee", file.get("employee"));
                onHoldFile.set("payrollgroup", file.get("payrollgroup"));
            }
        }
        onHoldFileHelper.update(onHoldFiles);
    }
}
