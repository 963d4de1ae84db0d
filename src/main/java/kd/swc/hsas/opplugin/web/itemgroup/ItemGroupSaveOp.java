/*
 * Save operation for item groups: it loads the slitementry and slitemtypeentry entries so that
 * ItemGroupSaveValidator can check them before the record is saved.
 */
package kd.swc.hsas.opplugin.web.itemgroup;

import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.swc.hsas.opplugin.validator.itemgroup.ItemGroupSaveValidator;
import kd.swc.hsbp.opplugin.web.SWCDataBaseOp;

/**
 * 组参数项目保存
 */
public final class ItemGroupSaveOp extends SWCDataBaseOp {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        e.getFieldKeys().add("slitementry");
        e.getFieldKeys().add("slitemtypeentry");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new ItemGroupSaveValidator());
    }
}
