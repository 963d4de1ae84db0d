/*
 * Toggles the datastatus of hsas_temporarydata rows inside the operation transaction: the audit
 * operation moves rows from "3" to "4", and the unaudit operation moves them back from "4" to "3".
 * Each branch reloads only id and datastatus for the selected ids, so rows not in the expected
 * status are left as they are.
 */
package kd.swc.hsas.opplugin.web.importtaskguide;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.opplugin.web.SWCDataBaseOp;

public final class ImportTaskGuideOp extends SWCDataBaseOp{

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        String operationKey = e.getOperationKey();
        // The ids are collected before the branch, so any other operation key does nothing beyond
        // building this list.
        List<Long> selectedDataIdList = Arrays.stream(e.getDataEntities()).map(data -> data.getLong("id")).collect(Collectors.toList());
        if(SWCStringUtils.equals("donothing_audit", operationKey)) {
            SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_temporarydata");
            QFilter filter = new QFilter("id","in", selectedDataIdList);
            // The status condition means a row already at "4" is not matched, so a second audit on
            // the same rows updates nothing.
            filter.and(new QFilter("datastatus","=","3"));

            DynamicObject[] temporaryDatas = helper.query("id,datastatus",new QFilter[] {filter});
            for(DynamicObject temporarayData:temporaryDatas) {
            	temporarayData.set("datastatus", "4");

            }
            helper.update(temporaryDatas);
        }else if(SWCStringUtils.equals("donothing_unaudit", operationKey)) {
            SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_temporarydata");
            QFilter filter = new QFilter("id","in", selectedDataIdList);
            filter.and(new QFilter("datastatus","=","4"));
            DynamicObject[] temporaryDatas = helper.query("id,datastatus",new QFilter[] {filter});
            for(DynamicObject temporarayData:temporaryDatas) {
            	temporarayData.set("datastatus", "3");
            }
            helper.update(temporaryDatas);
        }
    }
}
