/*
 * Save operation for item-group configuration records. It loads the fields the save needs and
 * registers ItemGrpCfgCommonSaveValidator. Before the transaction it clears itemgrp on every
 * record whose type is "0".
 */
package kd.swc.hsas.opplugin.web.file.subpage;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.swc.hsas.opplugin.validator.file.subpage.ItemGrpCfgCommonSaveValidator;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.opplugin.web.SWCDataBaseOp;

/**
 * 项目组配置
 * 保存
 */
public final class ItemGrpCfgCommonSaveOp extends SWCDataBaseOp{
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs args) {
        // Of these keys only type and itemgrp are read in this class. Dotted keys such as
        // itemgrp.firstbsed load a field of the referenced object.
        List<String> fieldKeys = args.getFieldKeys();
        fieldKeys.add("itemgrp");
        fieldKeys.add("itemgrp.firstbsed");
        fieldKeys.add("type");
        fieldKeys.add("bsed");
        fieldKeys.add("bsled");
        fieldKeys.add("salaryfile");
        fieldKeys.add("salaryfile.status");
    }
    
    @Override
    public void onAddValidators(final AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        // 校验
        e.addValidator(new ItemGrpCfgCommonSaveValidator());
        
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);
        // A null or empty batch returns at once, after the base class hook has already run.
        if (e.getDataEntities() == null || e.getDataEntities().length == 0) {
            return;
        }
        for (DynamicObject dataEntity : e.getDataEntities()) {
            // The comparison goes through SWCStringUtils.equals on the stored string. For example,
            // a record saved with type "0" and a chosen item group is written with itemgrp empty,
            // while any other type keeps its group.
            if(SWCStringUtils.equals(
                            dataEntity.getString("type"), "0")) {
                dataEntity.set("itemgrp", null);
            }
        }
    }
}
