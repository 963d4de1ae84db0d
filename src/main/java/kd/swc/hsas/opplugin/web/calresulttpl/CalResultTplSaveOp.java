/*
 * Before the save transaction commits, a template whose isdefault value is "1" and that has
 * payroll groups gets the default flag cleared on the records the helper returns for those group
 * ids and this template's id. Those records are then written back through the same helper.
 * onPreparePropertys loads the two fields that beginOperationTransaction reads.
 */
package kd.swc.hsas.opplugin.web.calresulttpl;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.swc.hsas.business.calresulttpl.helper.CalResultTplServiceHelper;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.opplugin.web.SWCDataBaseOp;

public final class CalResultTplSaveOp extends SWCDataBaseOp {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        e.getFieldKeys().add("payrollgroups");
        e.getFieldKeys().add("isdefault");
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        DynamicObject[] checkedDyObjs = e.getDataEntities();
        for(DynamicObject calResultTplObj : checkedDyObjs){

            Long calResultTplId = calResultTplObj.getLong("id");

            //是否存在默认方案

            CalResultTplServiceHelper helper = new CalResultTplServiceHelper();

            DynamicObjectCollection payRollGroups = calResultTplObj.getDynamicObjectCollection("payrollgroups");

            // A template with no payroll groups is skipped even when marked default, so nothing
            // else is cleared for it.
            if(payRollGroups == null || payRollGroups.size() == 0){
                continue;
            }

            String isDefault = calResultTplObj.getString("isdefault");

            if(SWCStringUtils.equals("1",isDefault)){
                // Each multi-select row holds the group id in fbasedataid_id.
                List<Long> payRollGroupIds = payRollGroups.stream().map(o -> o.getLong("fbasedataid_id")).collect(Collectors.toList());

                DynamicObject [] defaultInfo = helper.getCalResultTplIsDefaultInfo(payRollGroupIds,calResultTplId);

                // The default flag is set to null rather than "0", then the whole array is saved
                // in one call inside this transaction.
                for(DynamicObject dataObj:defaultInfo){
                    dataObj.set("isdefault",null);
                }
                helper.updateCalResultDefaultInfo(defaultInfo);
            }
        }
    }

}
