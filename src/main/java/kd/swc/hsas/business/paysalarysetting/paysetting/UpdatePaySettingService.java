package kd.swc.hsas.business.paysalarysetting.paysetting;

import java.math.BigDecimal;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.ORM;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * 薪资发放设置更新服务
 */
public class UpdatePaySettingService {

    /**
     * 为档案生成当前版本的默认发放设置：全部实发项目按 100% 比例发放
     *
     * @param salaryFileIds 档案id
     * @param isAsync 是否异步；本服务总是立即执行
     */
    public void synUpdatePaySetting(List<Long> salaryFileIds, Boolean isAsync) {
        SWCDataServiceHelper fileHelper = new SWCDataServiceHelper("hsas_salaryfile");
        SWCDataServiceHelper paySettingHelper = new SWCDataServiceHelper("hsas_paysetting");
        for (DynamicObject file : fileHelper.loadDynamicObjectArray(salaryFileIds.toArray())) {
            DynamicObject paySetting = paySettingHelper.generateEmptyDynamicObject();
            long id = ORM.create().genLongId("hsas_paysetting");
            paySetting.set("id", id);
            paySetting.set("boid", id);
            paySetting.set("iscurrentversion", "1");
            paySetting.set("status", "C");
            paySetting.set("enable", "1");
            DynamicObject fileDy = fileHelper.generateEmptyDynamicObject();
            fileDy.set("id", file.getPkValue());
            paySetting.set("salaryfile", fileDy);
            paySetting.set("bsed", file.get("bsed"));
            paySetting.set("bsled", file.get("bsled"));
            DynamicObject entry = paySetting.getDynamicObjectCollection("entryentity").addNew();
            entry.set("paymentway", "0");
            entry.set("payrate", new BigDecimal(100));
            entry.set("salaryitemmark", "2");
            paySettingHelper.saveOne(paySetting);
        }
    }
}
