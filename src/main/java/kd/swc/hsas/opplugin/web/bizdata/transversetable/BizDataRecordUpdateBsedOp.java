/*
 * Changes the start date of the selected business data records when the operation key is
 * "donothing_updatebsed". It first runs the retro event check against the unchanged records. It
 * then overwrites each record's start date, increments its change counter and saves one
 * modify-record row per record. Finally it moves the linked hsas_nonrecurbizdata rows to the new
 * start date, in batches of record ids. Those rows are held in tables split by fstartdate. Each
 * batch loads and deletes the rows under a hint on the old dates and re-inserts copies under a
 * hint on the new date.
 */
package kd.swc.hsas.opplugin.web.bizdata.transversetable;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.xdb.hint.HintCondition;
import kd.bos.xdb.hint.ShardingHintContext;
import kd.bos.xdb.sharding.sql.FilterType;
import kd.swc.hsas.business.bizdata.service.BizDataModifyRecHelper;
import kd.swc.hsas.opplugin.validator.bizdata.transversetable.BizDataRecordUpdateBsedValidator;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCEntityServiceHelper;
import kd.swc.hsbp.common.enums.BizDataOperateEnum;
import kd.swc.hsbp.common.enums.BizDataUpdateFieldEnum;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCListUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.opplugin.web.SWCDataBaseOp;

import org.apache.commons.lang.exception.ExceptionUtils;

/**
 *
 * 修改生效日期 操作插件
 *
 */
public final class BizDataRecordUpdateBsedOp extends SWCDataBaseOp {

    /**
     * 日志对象
     */
    public static final Log log = LogFactory.getLog(BizDataRecordUpdateBsedOp.class);

    /**
     * Number of record ids handled per pass in updateBsedNonrecurData; for example 1200 ids are
     * split into passes of 500, 500 and 200.
     */
    private static final int batchQuerySize = 500;

    /**
     * Lists every field the later steps read or overwrite, so that these fields are present on the
     * entities handed to beginOperationTransaction and to the validator.
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        e.getFieldKeys().add("updatetimes");
        e.getFieldKeys().add("identifynumber");
        e.getFieldKeys().add("startdate");
        e.getFieldKeys().add("modifier");
        e.getFieldKeys().add("modifytime");
        e.getFieldKeys().add("bizitem");
        e.getFieldKeys().add("datasources");
        e.getFieldKeys().add("id");
        e.getFieldKeys().add("status");
        e.getFieldKeys().add("usagecount");
        e.getFieldKeys().add("description");
        e.getFieldKeys().add("assignment");
        e.getFieldKeys().add("adminorg");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new BizDataRecordUpdateBsedValidator());
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {

        long currentTime = System.currentTimeMillis();
        String operationKey = e.getOperationKey();
        DynamicObject[] dataEntities = e.getDataEntities();
        log.info("BizDataRecordUpdateBsedOp batch size is: {}", dataEntities.length);
        // Only this operation key does any work; any other key falls through and just logs the
        // elapsed time.
        switch (operationKey) {
            case "donothing_updatebsed":
                long startTime = System.currentTimeMillis();
                String updatebsedStr = getOption().getVariableValue("updatebsed", null);
                // The retro event check receives the entities before updateBsedAndUpdateTimes
                // overwrites startdate, so it still sees each record's current start date
                // alongside the requested one.
                BizDataModifyRecHelper.checkAndCreateRetroEventByRecordUpdateBsed(dataEntities, updatebsedStr);
                updateBsedAndUpdateTimes(dataEntities);
                log.info("BizDataRecordUpdateBsedOp beginOperationTransaction total use time: {}",
                    System.currentTimeMillis() - startTime);
                break;
            default:
                break;
        }
        log.info("BizDataRecordUpdateBsedOp total use time: {}", System.currentTimeMillis() - currentTime);
    }

    /**
     * 更新生效日期 以及生效日期修改次数和保存变更记录
     * 
     */
    private void updateBsedAndUpdateTimes(DynamicObject[] dataEntities) {

        String description = getOption().getVariableValue("description");
        String updatebsed = getOption().getVariableValue("updatebsed");
        Date updateDate = null;
        String afterUpdate = null;
        // If the requested date cannot be parsed, the whole operation stops with a KDBizException
        // carrying the full stack trace; afterUpdate is the parsed date re-formatted as
        // yyyy-MM-dd, so every modify record stores the same normalised text.
        try {
            updateDate = SWCDateTimeUtils.parseDate(updatebsed);
            afterUpdate = SWCDateTimeUtils.format(updateDate, "yyyy-MM-dd");
        } catch (ParseException e) {
            log.info(e.toString());
            throw new KDBizException(ExceptionUtils.getFullStackTrace(e));
        }

        String bizItemGroup = getOption().getVariableValue("bizitemgroup");
        long userId = RequestContext.get().getCurrUserId();
        Date date = new Date();
        List<DynamicObject> modifyRecordList = new ArrayList<>(dataEntities.length);
        List<Long> recordIdList = new ArrayList<>(dataEntities.length);
        // Collects the distinct old start dates. It must be filled before the new date is written
        // further down, because these old dates are the sharding hint used to find the
        // non-recurring rows where they currently sit.
        Set<Date> recordStartDateSet = new HashSet<>(dataEntities.length);
        MainEntityType dataEntityType =
            EntityMetadataCache.getDataEntityType("hsas_bizdatamodifyrecord");
        for (DynamicObject data : dataEntities) {
            recordStartDateSet.add(data.getDate("startdate"));
            String beforeUpdateBsed = SWCDateTimeUtils.format(data.getDate("startdate"),
                "yyyy-MM-dd");
            // Builds one hsas_bizdatamodifyrecord per entity, with beforeupdate as the record's
            // old start date and afterupdate as the new one, both in yyyy-MM-dd.
            DynamicObject dyn = (DynamicObject) dataEntityType.createInstance();
            dyn.set("assignment", data.get("assignment"));
            dyn.set("adminorg", data.get("adminorg"));
            dyn.set("bizdatanum", data.get("identifynumber"));
            dyn.set("updatefield", BizDataUpdateFieldEnum.STARTDATE.getCode());
            dyn.set("beforeupdate", beforeUpdateBsed);
            dyn.set("afterupdate", afterUpdate);
            dyn.set("description", description);
            dyn.set("datasources", data.get("datasources"));
            dyn.set("modifier", userId);
            dyn.set("modifytime", date);
            dyn.set("operate", BizDataOperateEnum.OPERATE_UPDATEBSED.getCode());
            dyn.set("dataid", data.getLong("id"));
            dyn.set("modeltype", 2);
            dyn.set("creator", userId);
            dyn.set("createtime", date);
            // The item group is written only when the option is non-empty; a non-numeric value
            // throws NumberFormatException from Long.parseLong and aborts the operation.
            if (SWCStringUtils.isNotEmpty(bizItemGroup)) {
                dyn.set("bizitemgroup", Long.parseLong(bizItemGroup));
            }
            modifyRecordList.add(dyn);
            data.set("startdate", updateDate);
            // updatetimes counts start-date changes, so a record whose count is 2 is saved with 3.
            data.set("updatetimes", data.getInt("updatetimes") + 1);
            data.set("modifier", userId);
            data.set("modifytime", date);
            recordIdList.add(data.getLong("id"));
        }
        // One helper is reused for two entities: the records are updated first, and setEntityName
        // then points the following save at the modify-record entity.
        SWCDataServiceHelper bizDataHelper = new SWCDataServiceHelper("hsas_bizdatarecord");
        bizDataHelper.update(dataEntities);
        bizDataHelper.setEntityName("hsas_bizdatamodifyrecord");
        bizDataHelper.save(modifyRecordList.toArray(new DynamicObject[modifyRecordList.size()]));
        // recordIdList is empty only when no entities were passed in, because every entity adds
        // its id in the loop.
        if (!recordIdList.isEmpty()) {
            log.info("BizDataRecordRejectOp updatebsed recordId size is:{}", recordIdList.size());
            this.updateBsedNonrecurData(recordIdList, recordStartDateSet, updateDate, userId, date);
        }
    }

    /**
     * 更新HSAS_NONRECURBIZDATA业务表
     * 
     * @param recordIdList
     */
    private void updateBsedNonrecurData(List<Long> recordIdList, Set<Date> recordStartDateSet, Date updateDate,
        long userId, Date currentDate) {
        log.info("BizDataRecordRejectOp.updateBsedNonrecurData start");
        SWCDataServiceHelper dataHelper = new SWCDataServiceHelper("hsas_nonrecurbizdata");
        List<List<Long>> splitBizRecordIdList = SWCListUtils.split(recordIdList, batchQuerySize);
        for (List<Long> bizRecordIdList : splitBizRecordIdList) {
            long startTime = System.currentTimeMillis();
            // Each chunk receives the full set of old start dates as its sharding hint, not only
            // the dates of its own records.
            updateNonBizData(bizRecordIdList, recordStartDateSet, dataHelper, updateDate, userId, currentDate);
            log.info("BizDataRecordRejectOp.updateBsedNonrecurData cycle use time:{}",
                System.currentTimeMillis() - startTime);
        }
        log.info("BizDataRecordRejectOp.updateBsedNonrecurData end");
    }

    /**
     * 按业务数据记录更新非经常性业务数据的生效日期：删除原分表记录后在新生效日期对应的分表中重新插入
     * 
     * @param bizRecordIdList
     * @param recordStartDateSet
     * @param dataHelper
     * @param updateDate
     * @param userId
     * @param currentDate
     */
    private void updateNonBizData(List<Long> bizRecordIdList, Set<Date> recordStartDateSet,
        SWCDataServiceHelper dataHelper, Date updateDate, long userId, Date currentDate) {
        QFilter filter = new QFilter("bizdatarecord", "in", bizRecordIdList);
        DynamicObject[] nonRecurDatas = null;
        // The hint limits fstartdate to the old start dates, so the load looks in the partitions
        // where the rows currently sit; try-with-resources removes the hint once the load returns.
        try (ShardingHintContext ctx = ShardingHintContext.createAndSet("t_hsas_nonrecurbizdata",
            new HintCondition[]{new HintCondition("fstartdate", FilterType.in_range, recordStartDateSet)})) {
            nonRecurDatas = dataHelper.loadDynamicObjectArray(new QFilter[]{filter});
        }
        // Records with no linked non-recurring rows end the pass here, with nothing to delete or
        // insert.
        if (nonRecurDatas == null || nonRecurDatas.length == 0) {
            return;
        }
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType("hsas_nonrecurbizdata");
        DynamicObject newObj = null;
        // These fields are not copied: id is assigned anew on insert, and the other three receive
        // new values below.
        Set<String> ignoreField = new HashSet<>(4);
        // 跳过不需要更新数值的字段
        ignoreField.add("id");
        ignoreField.add("startdate");
        ignoreField.add("modifier");
        ignoreField.add("modifytime");
        List<Long> nonRecurIdList = new ArrayList<>(nonRecurDatas.length);
        DynamicObjectCollection nonRecurDataCollection = new DynamicObjectCollection();
        for (DynamicObject nonRecurObj : nonRecurDatas) {
            // 分表，新增记录 id 会自己设置，不需要保留原值
            newObj = (DynamicObject) dataEntityType.createInstance();
            SWCEntityServiceHelper.transferDynamicObject(nonRecurObj, newObj, ignoreField, null);
            // 更新
            newObj.set("startdate", updateDate);
            newObj.set("modifier", userId);
            newObj.set("modifytime", currentDate);
            // The original ids are kept only to delete the old rows.
            nonRecurIdList.add(nonRecurObj.getLong("id"));
            nonRecurDataCollection.add(newObj);
        }

        // 删除原分表中的记录
        try (ShardingHintContext ctx = ShardingHintContext.createAndSet("t_hsas_nonrecurbizdata",
            new HintCondition[]{new HintCondition("fstartdate", FilterType.in_range, recordStartDateSet)})) {
            QFilter delFilter = new QFilter("id", "in", nonRecurIdList);
            dataHelper.deleteByFilter(new QFilter[]{delFilter});
        }
        // 在对应的分表上进行插入数据
        try (ShardingHintContext ctx1 = ShardingHintContext.createAndSet("t_hsas_nonrecurbizdata",
            new HintCondition[]{new HintCondition("fstartdate", FilterType.eq, updateDate)})) {

            dataHelper.save(nonRecurDataCollection);
        }
    }
}
