/*
 * Delete operation for salary and benefit item data: it loads usagecount, datasources and status
 * onto the entities so that BizDataCommonDeleteValidator, added to the operation, can read them.
 */
package kd.swc.hsas.opplugin.web.bizdata.common;

import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.swc.hsas.opplugin.validator.bizdata.BizDataCommonDeleteValidator;
import kd.swc.hsbp.opplugin.web.SWCDataBaseOp;

/**
 * 薪酬福利项目数据_删除OP
 *
 */
public final class BizDataCommonDeleteOp extends SWCDataBaseOp{

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs event) {
        event.getFieldKeys().add("usagecount");
        event.getFieldKeys().add("datasources");
        event.getFieldKeys().add("status");
    }
  
    @Override
    public void onAddValidators(AddValidatorsEventArgs event) {
        event.addValidator(new BizDataCommonDeleteValidator());
    }
   
}
