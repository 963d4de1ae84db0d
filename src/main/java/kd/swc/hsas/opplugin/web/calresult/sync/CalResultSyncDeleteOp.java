/*
 * Deletes synced salary results together with the records tied to them, inside the operation's
 * transaction. The selected entities are calculation persons. Their ids are used to look up each
 * person's result id and task id. It then runs local delete operations on results, persons and
 * tasks in that order. All three use one option set that grants rights and skips data-permission
 * checks.
 */
package kd.swc.hsas.opplugin.web.calresult.sync;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.service.operation.OperationServiceImpl;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.opplugin.web.SWCDataBaseOp;

/**
 * Description : 删除同步到薪酬福利的数据
 */
public final class CalResultSyncDeleteOp extends SWCDataBaseOp {

    private static final Log logger = LogFactory.getLog(CalResultSyncDeleteOp.class);

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs args) {
        logger.info("CalResultSyncDeleteOp.beginOperationTransaction begin");
        DynamicObject[] dataEntities = args.getDataEntities();
        // A null or empty selection returns before any query or delete runs.
        if (dataEntities == null || dataEntities.length == 0) {
            logger.info("dataEntities is empty");
            return;
        }
        // Each selected entity's own id is treated as an hsas_calperson id.
        List<Long> calPersonIdList = Arrays.asList(dataEntities).stream().map(obj -> obj.getLong("id"))
            .collect(Collectors.toList());

        // 查询核算人员，得到薪酬核算结果以及薪酬核算任务id
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calperson");
        // This query has to run before the person records are deleted below, since it reads
        // calresultid and caltask.id from them.
        DynamicObjectCollection calPersonData = helper.queryOriginalCollection("id,caltask.id,calresultid",
            new QFilter[] {new QFilter("id", "in", calPersonIdList)});
        List<Long> calResultIdList = new ArrayList<>(calPersonData.size());
        // Many persons share one task, so task ids are de-duplicated through the contains check;
        // result ids are added as found, one per person row.
        List<Long> calTaskIdList = new ArrayList<>(10);
        for (DynamicObject obj : calPersonData) {
            calResultIdList.add(obj.getLong("calresultid"));
            if (!calTaskIdList.contains(obj.getLong("caltask.id"))) {
                calTaskIdList.add(obj.getLong("caltask.id"));
            }
        }

        // 删除薪酬核算结果、核算人员、核算任务
        OperateOption calTableOption = OperateOption.create();
        // The same option object is passed to all three deletes, so each runs with these rights
        // flags and the data-source sync tag set to "true".
        calTableOption.setVariableValue("ishasright", "true");
        calTableOption.setVariableValue("skipCheckDataPermission", "true");
        calTableOption.setVariableValue("skipCheckSpecialDataPermission", "true");
        calTableOption.setVariableValue("hr_hrdmsynctag_of_datasource", Boolean.TRUE.toString());

        OperationServiceImpl opImpl = new OperationServiceImpl();
        // Results are deleted first, then persons, then tasks. Persons with ids not found by the
        // query add nothing to the result and task lists.
        opImpl.localInvokeOperation("delete", "hsas_caltable", calResultIdList.toArray(new Long[] {}),
            calTableOption);

        opImpl.localInvokeOperation("delete", "hsas_calperson", calPersonIdList.toArray(new Long[] {}),
            calTableOption);

        opImpl.localInvokeOperation("delete", "hsas_calpayrolltask", calTaskIdList.toArray(new Long[] {}),
            calTableOption);

        logger.info("CalResultSyncDeleteOp.beginOperationTransaction end");
    }
}
