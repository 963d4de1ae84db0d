/*
 * Save operation for pay nodes that registers PayNodeSaveValidator after the base class's
 * validators.
 */
package kd.swc.hsas.opplugin.web.cal;

import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.swc.hsas.opplugin.validator.cal.PayNodeSaveValidator;
import kd.swc.hsbp.opplugin.web.SWCDataBaseOp;

/**
 * 代付节点保存操作服务插件
 */
public final class PayNodeSaveOp extends SWCDataBaseOp {

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
		super.onAddValidators(e);
        // 添加操作校验器
        e.addValidator(new PayNodeSaveValidator());
    }
}
