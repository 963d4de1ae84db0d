/*
 * Handles delete, close, reopen and clear operations on hsas_importtask records. Delete removes
 * the hsas_verifyrecord rows linked to the tasks along with their hsas_verifydetail rows. Close
 * and reopen swap taskstatus between "2" and "7", touching only tasks in the matching status.
 * Clear sets every selected task to "9" in the current transaction, then hands deletion of
 * verification and temporary data to a background thread, which sets each task to "8" with count 0
 * on success or to "7" on failure.
 */
package kd.swc.hsas.opplugin.web.inporttask;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.swc.hsas.opplugin.validator.importtask.ImportTaskValidator;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.threadpool.SWCThreadPoolFactory;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.opplugin.web.SWCDataBaseOp;

public final class ImportTaskSaveOp extends SWCDataBaseOp {

    protected static final Log logger = LogFactory.getLog(ImportTaskSaveOp.class);

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // Adds taskstatus to the loaded fields so it is present on the data entities this
        // operation works with.
        e.getFieldKeys().add("taskstatus");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new ImportTaskValidator());
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        String operationKey = e.getOperationKey();
        List<Long> importTaskIdList  = Arrays.stream(e.getDataEntities()).map(dataEntity -> dataEntity.getLong("id")).collect(Collectors.toList());
        if(SWCStringUtils.equals("delete",operationKey)) {
            SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_verifyrecord");
            // Only ids are fetched, and an empty result skips both deletes, so deleting tasks
            // without verification records issues no further statements.
            DynamicObjectCollection records = helper.queryOriginalCollection("id",new QFilter[] {new QFilter("importtask.id","in", importTaskIdList)});
            if(!CollectionUtils.isEmpty(records)){
                List<Long> recordIdList = (List<Long>) records.stream().map(record -> record.getLong("id")).collect(Collectors.toList());
                helper.deleteByFilter(new QFilter[] {new QFilter("id","in",recordIdList)});
                // The same helper is pointed at the detail entity; details are matched by their
                // verifyrecord reference to the record ids gathered above, which is why the ids
                // are collected before anything is deleted.
                helper.setEntityName("hsas_verifydetail");
                helper.deleteByFilter(new QFilter[] {new QFilter("verifyrecord","in",recordIdList)});
            }
        }else if(SWCStringUtils.equals("donothing_closetask", operationKey)){

            SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_importtask");
            QFilter filter = new QFilter("id","in", importTaskIdList);
            // Only tasks at "2" are matched, so closing a task in any other status leaves it
            // unchanged; the reopen branch below mirrors this from "7" back to "2".
            filter.and(new QFilter("taskstatus","=","2"));
            DynamicObject[] importTasks = helper.query("id,taskstatus",new QFilter[] {filter});
            for(DynamicObject importTask:importTasks) {
                importTask.set("taskstatus","7");
            }
            helper.update(importTasks);
        }else if(SWCStringUtils.equals("donothing_unclosetask", operationKey)){
            SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_importtask");
            QFilter filter = new QFilter("id","in", importTaskIdList);
            filter.and(new QFilter("taskstatus","=","7"));
            DynamicObject[] importTasks = helper.query("id,taskstatus",new QFilter[] {filter});
            for(DynamicObject importTask:importTasks) {
                importTask.set("taskstatus","2");
            }
            helper.update(importTasks);
        }else if (SWCStringUtils.equals("donothing_cleartask", operationKey)) {
            clearTask(e.getDataEntities());
        }
    }

    private void clearTask(DynamicObject[] dataEntities) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_importtask");
        List<Long> importTaskIdList = Arrays.stream(dataEntities).map(dataEntity -> dataEntity.getLong("id")).collect(Collectors.toList());
        // Unlike close and reopen, no status filter is applied: every selected task is set to "9"
        // whatever its current status.
        DynamicObject[] importTasks = helper.query("id,taskstatus",new QFilter[] {new QFilter("id","in", importTaskIdList)});
        for(DynamicObject importTask:importTasks) {
            importTask.set("taskstatus","9");
        }
        helper.update(importTasks);
        // RequestContext is held per thread, so the caller's context is captured here and copied
        // into the pool thread before any data helper runs there.
        RequestContext ctx = RequestContext.get();
        SWCThreadPoolFactory.getCommonAsyncThreadpool().execute(() -> {
            try {
                RequestContext.copyAndSet(ctx);
                SWCDataServiceHelper importTaskHelper = new SWCDataServiceHelper("hsas_importtask");
                DynamicObject[] importTaskArray = importTaskHelper.query("id,taskstatus,count",new QFilter[] {new QFilter("id","in", importTaskIdList)});
                for(DynamicObject importTask: importTaskArray){
                    // Each task gets its own transaction, so a failure on one task rolls back only
                    // that task's deletions and the loop continues with the next task.
                    TXHandle required = TX.required();
                    try{
                        Long importTaskId = importTask.getLong("id");

                        SWCDataServiceHelper verifyRecordHelper = new SWCDataServiceHelper("hsas_verifyrecord");
                        DynamicObjectCollection verifyRecords = verifyRecordHelper.queryOriginalCollection("id",new QFilter[] { new QFilter("importtask", "=", importTaskId)});
                        List<Long> verifyRecordIdList = (List<Long>)verifyRecords.stream().map(verifyRecord -> verifyRecord.getLong("id")).collect(Collectors.toList());

                        SWCDataServiceHelper verifyDetailHelper = new SWCDataServiceHelper("hsas_verifydetail");
                        verifyDetailHelper.deleteByFilter(new QFilter[] {new QFilter("verifyrecord", "in", verifyRecordIdList)});

                        verifyRecordHelper.delete(verifyRecordIdList.toArray());


                        SWCDataServiceHelper temporaryDataHelper = new SWCDataServiceHelper("hsas_temporarydata");
                        // Temporary data rows are matched directly by their importtask reference,
                        // so they need no prior id lookup.
                        temporaryDataHelper.deleteByFilter(new QFilter[] { new QFilter("importtask", "=", importTaskId)});

                        // On success the task moves from "9" to "8" and its count is reset to 0.
                        importTask.set("taskstatus","8");
                        importTask.set("count", 0);
                        importTaskHelper.updateOne(importTask);
                    }
                    catch(Exception exception){
                        logger.error("清空中间表数据失败",exception);
                        // This task's deletions are rolled back, and its status is set to "7"
                        // instead of "8".
                        required.markRollback();
                        importTask.set("taskstatus","7");
                        try (TXHandle statusTx = TX.requiresNew()) {
                            importTaskHelper.updateOne(importTask);
                        }
                    }
                    finally {
                        required.close();
                    }
                }
            } catch (Exception exception) {
                logger.error("import error", exception);
            }
        });
    }
}
