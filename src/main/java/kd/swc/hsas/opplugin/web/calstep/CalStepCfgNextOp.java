/*
 * Registers CalStepCfgNextValidator, so its checks run whenever this operation executes and can
 * stop it before it proceeds.
 */
package kd.swc.hsas.opplugin.web.calstep;

import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.swc.hsas.opplugin.validator.calstep.CalStepCfgNextValidator;
import kd.swc.hsbp.opplugin.web.SWCDataBaseOp;

/**
 * 核算流程配置暂存/下一步按钮
 */
public final class CalStepCfgNextOp extends SWCDataBaseOp {
    @Override
    public void onAddValidators(final AddValidatorsEventArgs e) {
        e.addValidator(new CalStepCfgNextValidator());
    }

}
