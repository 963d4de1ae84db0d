/*
 * Registers CalStepCfgSaveValidator on this operation, so its checks run each time the operation
 * executes and can stop it.
 */
package kd.swc.hsas.opplugin.web.calstep;

import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.swc.hsas.opplugin.validator.calstep.CalStepCfgSaveValidator;
import kd.swc.hsbp.opplugin.web.SWCDataBaseOp;

/**
 * @Description 核算流程配置保存/下一步按钮
 */
public final class CalStepCfgSaveOp extends SWCDataBaseOp {
    @Override
    public void onAddValidators(final AddValidatorsEventArgs e) {
        e.addValidator(new CalStepCfgSaveValidator());
    }

}
