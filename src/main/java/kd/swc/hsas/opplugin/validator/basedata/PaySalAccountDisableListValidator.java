/*
 * Checks pay-salary account configurations disabled from the list: a configuration that is
 * already disabled (enable not "1") is reported and left as it is.
 */
package kd.swc.hsas.opplugin.validator.basedata;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.opplugin.validator.SWCDataBaseValidator;

/**
 * 发薪账户配置-列表页禁用校验
 */
public class PaySalAccountDisableListValidator extends SWCDataBaseValidator {

    @Override
    public void validate() {
        super.validate();
        for (ExtendedDataEntity dataEntity : getDataEntities()) {
            if (!SWCStringUtils.equals("1", dataEntity.getDataEntity().getString("enable"))) {
                addErrorMessage(dataEntity, ResManager.loadKDString("数据已禁用，无需重复禁用。",
                        "PaySalAccountDisableListValidator_0", "swc-hsas-opplugin", new Object[0]));
            }
        }
    }
}
