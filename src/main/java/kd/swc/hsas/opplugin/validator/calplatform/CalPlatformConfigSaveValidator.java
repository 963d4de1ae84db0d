/*
 * Checks the calculation platform's global parameters before they are saved: there is one set of
 * them, so a record is refused while another one is stored.
 */
package kd.swc.hsas.opplugin.validator.calplatform;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.opplugin.validator.SWCDataBaseValidator;

/**
 * 核算平台全局参数设置保存校验器
 */
public class CalPlatformConfigSaveValidator extends SWCDataBaseValidator {

    @Override
    public void validate() {
        SWCDataServiceHelper helper = new SWCDataServiceHelper(getEntityKey());
        for (ExtendedDataEntity dataEntity : getDataEntities()) {
            QFilter filter = new QFilter("id", "!=", dataEntity.getDataEntity().getLong("id"));
            if (helper.isExists(new QFilter[] {filter})) {
                addErrorMessage(dataEntity, ResManager.loadKDString("全局参数已存在，请修改已有的参数设置。",
                    "CalPlatformConfigSaveValidator_0", "swc-hsas-opplugin"));
            }
        }
    }
}
