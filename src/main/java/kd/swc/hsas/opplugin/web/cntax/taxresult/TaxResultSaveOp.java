/*
 * Registers TaxResultSaveValidator as the only added check on the tax result save; all other
 * behaviour comes from SWCDataBaseOp.
 */
package kd.swc.hsas.opplugin.web.cntax.taxresult;

import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.swc.hsas.opplugin.validator.cntax.taxresult.TaxResultSaveValidator;
import kd.swc.hsbp.opplugin.web.SWCDataBaseOp;

/**
 * 个税结果保存操作插件
 */
public class TaxResultSaveOp extends SWCDataBaseOp {

    @Override
	public void onAddValidators(AddValidatorsEventArgs args) {
		args.addValidator(new TaxResultSaveValidator());
	}
}
