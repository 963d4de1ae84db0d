/*
 * Moves the effective start date of one-time pay data rows to the date passed in the operation
 * variable updatebsed. Inside the transaction it first lets BizDataModifyRecHelper check the rows
 * and create retro events. It then writes one modify record per row and applies the new date. The
 * date is applied by an in-place update, or by a delete and resave when hsas_nonrecurbizdata has a
 * shard config row. All three write steps read updatebsed from the same operation option, and the
 * validator registered here runs before the transaction.
 */
package kd.swc.hsas.opplugin.web.bizdata.nonrecurbizdata;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.util.HRDynamicObjectUtils;
import kd.swc.hsas.business.bizdata.entity.BizDataModifyRecEntity;
import kd.swc.hsas.business.bizdata.service.BizDataModifyRecHelper;
import kd.swc.hsas.opplugin.validator.bizdata.nonrecurbizdata.NonRecurBizDataUpdateBsedValidator;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.enums.BizDataOperateEnum;
import kd.swc.hsbp.common.enums.BizDataUpdateFieldEnum;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.opplugin.web.SWCDataBaseOp;

import org.apache.commons.lang.exception.ExceptionUtils;

/**
 * 修改生效日
 *
 */
public final class NonRecurBizDataUpdateBsedOp extends SWCDataBaseOp {

    public static final Log log = LogFactory.getLog(NonRecurBizDataUpdateBsedOp.class);

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs event) {
        // The data entities carry only the fields listed here, so the shard path can copy only
        // these into the resaved rows, and the modify record and in-place update can read only
        // these.
        event.getFieldKeys().add("updatetimes");
        event.getFieldKeys().add("identifynumber");
        event.getFieldKeys().add("startdate");
        event.getFieldKeys().add("modifier");
        event.getFieldKeys().add("modifytime");
        event.getFieldKeys().add("bizitem.id");
        event.getFieldKeys().add("datasources");
        event.getFieldKeys().add("id");
        event.getFieldKeys().add("usagecount");
        event.getFieldKeys().add("status");
        event.getFieldKeys().add("description");
        event.getFieldKeys().add("assignment.id");
        event.getFieldKeys().add("creator");
        event.getFieldKeys().add("createtime");
        event.getFieldKeys().add("employee.id");
        event.getFieldKeys().add("empposorgrel.id");
        event.getFieldKeys().add("payrollgroup.id");
        event.getFieldKeys().add("currency.id");
        event.getFieldKeys().add("datavalue");
        event.getFieldKeys().add("frequency.id");
        event.getFieldKeys().add("bizdataaccesstpl.id");
        event.getFieldKeys().add("opreason");
        event.getFieldKeys().add("batchnumber");
        event.getFieldKeys().add("srcsystem");
        event.getFieldKeys().add("opsystem");
        event.getFieldKeys().add("nocounttimes");
        event.getFieldKeys().add("groupid");
        event.getFieldKeys().add("bizuniquecode");
        event.getFieldKeys().add("bizdatarecord");
        event.getFieldKeys().add("calperiodtype.id");
        event.getFieldKeys().add("calperiod.id");
        event.getFieldKeys().add("adminorg.id");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs event) {
        event.addValidator(new NonRecurBizDataUpdateBsedValidator());
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        long t1 = System.currentTimeMillis();
        String operationKey = e.getOperationKey();
        final DynamicObject[] dataEntities = e.getDataEntities();
        log.info("NonRecurBizDataUpdateBsedOp batch size is:{}", dataEntities.length);
        // Only donothing_updatebsed does any work; every other operation key just falls through to
        // the final timing log.
        switch (operationKey) {
            case "donothing_updatebsed":
                long t2 = System.currentTimeMillis();
                String updatebsedStr = (String)this.getOption().getVariableValue("updatebsed", null);
                // 一次性数据修改生效日时，校验并生成追溯事件
                BizDataModifyRecHelper.checkAndCreateRetroEventByNonRecurUpdateBsed(dataEntities,updatebsedStr);
                long currUserId = RequestContext.get().getCurrUserId();
                Date now = new Date();
                // This lookup picks the write path below, and the two paths need opposite orders
                // of record and update.
                boolean isShardTable = this.isShardTable("hsas_nonrecurbizdata");
                log.info("updatebsed isShardTable:{}", isShardTable);
                if (isShardTable) {
                    // The shard path builds new objects and never changes dataEntities, so the
                    // modify record written after it still reads the old startdate as its before
                    // value.
                    this.updateBsedAndUpdateTimesByShardTable(dataEntities);
                    addModifyRecord(dataEntities, currUserId, now);
                } else {
                    // The record must come first here, because updateBsedAndUpdateTimes overwrites
                    // startdate on these same entities, and the before value would otherwise equal
                    // the new date.
                    addModifyRecord(dataEntities, currUserId, now);
                    this.updateBsedAndUpdateTimes(dataEntities, currUserId, now);
                }

                log.info("NonRecurBizDataUpdateBsedOp beginOperationTransaction total use time:{}", System.currentTimeMillis() - t2);
                break;
            default:
                break;
        }
        // Measured from method entry, so this covers every operation key, not only the update
        // branch.
        log.info("NonRecurBizDataUpdateBsedOp total use time:{}", System.currentTimeMillis() - t1);
    }

    /**
     * 批量记录操作
     * @param dataEntities 操作的一次性薪酬数据
     * @param userId 操作用户Id
     * @param now 操作时间
     */
    private void addModifyRecord(DynamicObject[] dataEntities, long userId, Date now) {
        // Every record in the batch shares this description and the same after value.
        String description = (String)this.getOption().getVariableValue("description", null);
        String updatebsed = (String)this.getOption().getVariableValue("updatebsed", null);
        List<BizDataModifyRecEntity> dataModifyRecs = new ArrayList<>(10);
        Date updateDate = null;
        // A date string that cannot be parsed aborts the whole operation with a KDBizException
        // carrying the full stack trace, before any record is built.
        try {
            updateDate = SWCDateTimeUtils.parseDate(updatebsed);
        }  catch (ParseException e) {
            log.info(e.toString());
            throw new KDBizException(ExceptionUtils.getFullStackTrace(e));
        }

        // One record per entity; an empty batch builds none, and the size check below then skips
        // the save.
        for (DynamicObject data : dataEntities) {
            BizDataModifyRecEntity bizDataModifyRec = null;
            bizDataModifyRec = new BizDataModifyRecEntity();
            //人员任职信息
            bizDataModifyRec.setAssignmentId(data.getLong("assignment.id"));
            bizDataModifyRec.setAdminOrgId(data.getLong("adminorg.id"));
            //业务数据编号
            bizDataModifyRec.setBizDataNum(data.getString("identifynumber"));
            //薪酬项目
            bizDataModifyRec.setBizItemId(data.getLong("bizitem.id"));
            //变动字段
            bizDataModifyRec.setUpdateField(BizDataUpdateFieldEnum.STARTDATE.getCode());
            //修改前
            String beforeUpdateBsed = SWCDateTimeUtils.format(data.getDate("startdate"), "yyyy-MM-dd");
            // The before value is the stored startdate formatted as yyyy-MM-dd, while the after
            // value is the updatebsed string exactly as it was passed in.
            bizDataModifyRec.setBeforeUpdate(beforeUpdateBsed);
            //修改后
            bizDataModifyRec.setAfterUpdate(updatebsed);
            bizDataModifyRec.setDescription(description);

            //数据来源
            bizDataModifyRec.setDataSources(data.getString("datasources"));

            //操作类型
            bizDataModifyRec.setOperate(BizDataOperateEnum.OPERATE_UPDATEBSED.getCode());
            //数据id (hsas_nonrecurbizdata)
            bizDataModifyRec.setDataId(data.getLong("id"));
            bizDataModifyRec.setModelType("1");
            dataModifyRecs.add(bizDataModifyRec);
        }

        if (dataModifyRecs.size() > 0) {
            BizDataModifyRecHelper.saveBizDataModifyRec(dataModifyRecs);
        }
    }

    /**
     * 直接重置分表数据
     * @param dataEntities 重置的一次性薪酬数据
     */
    private void updateBsedAndUpdateTimesByShardTable(DynamicObject[] dataEntities) {
        // Collects the ids and current start dates of the batch, so the delete can target the
        // exact rows about to be rewritten.
        Set<Long> bizDataIdSet = Arrays.stream(dataEntities).collect(Collectors.toList()).stream().map(dataEntity -> dataEntity.getLong("id")).collect(Collectors.toSet());
        Set<Date> startDateSet = Arrays.stream(dataEntities).collect(Collectors.toList()).stream().map(dataEntity -> dataEntity.getDate("startdate")).collect(Collectors.toSet());
        // Matches rows whose id is in the id set and whose startdate is in the date set. For
        // example, ids 10 and 11 with start dates A and B: row 10 dated A matches through its own
        // id and date.
        QFilter deleteFilter = new QFilter("id", "in", bizDataIdSet);
        deleteFilter.and("startdate", "in", startDateSet);
        String updatebsed = (String)this.getOption().getVariableValue("updatebsed", null);
        Date updateDate = null;
        try {
            updateDate = SWCDateTimeUtils.parseDate(updatebsed);
        }  catch (ParseException e) {
            log.info(e.toString());
            throw new KDBizException(ExceptionUtils.getFullStackTrace(e));
        }
        long userId = RequestContext.get().getCurrUserId();
        Date now = new Date();
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_nonrecurbizdata");
        // The old rows are removed before the copies are saved, inside the same operation
        // transaction.
        helper.deleteByFilter(new QFilter[]{deleteFilter});
        DynamicObject[] needSaveDatas = new DynamicObject[dataEntities.length];
        for (int i = 0; i < dataEntities.length; i++) {
            // Each new object comes from the helper's empty template and is filled with every
            // loaded field of the source entity.
            DynamicObject saveObj = helper.generateEmptyDynamicObject();
            HRDynamicObjectUtils.copy(dataEntities[i], saveObj);
            // The resaved row keeps the primary key of the row just deleted.
            saveObj.set("id", dataEntities[i].get("id"));
            saveObj.set("startdate", updateDate);
            // The update counter carries over plus one, for example 2 on the old row becomes 3 on
            // the new one.
            saveObj.set("updatetimes", dataEntities[i].getInt("updatetimes") + 1);
            saveObj.set("modifier", userId);
            saveObj.set("modifytime", now);
            needSaveDatas[i] = saveObj;
        }
        // All rebuilt rows are written in a single save call.
        helper.save(needSaveDatas);
    }

    /**
     *  查看表是否已经分表
     * @param entityNumber 实体编码
     * @return 是否分表
     */
    private boolean isShardTable(String entityNumber) {
        SWCDataServiceHelper shardTableDataServiceHelper = new SWCDataServiceHelper("bos_cbs_shard_config");
        QFilter filter = new QFilter("entitynumber", "=", entityNumber);
        filter.and("configstatus", "=", "2");
        // True when at least one bos_cbs_shard_config row exists for the entity number with
        // configstatus "2".
        return shardTableDataServiceHelper.isExists(new QFilter[]{filter});
    }

    /**
     * 修改生效日及修改次数
     * @param dataEntities 一次性薪酬数据集
     * @param currUserId 操作用户Id
     * @param now 操作时间
     */
    private void updateBsedAndUpdateTimes(DynamicObject[] dataEntities, long currUserId, Date now) {
        // 生效日从操作参数获取
        String updatebsed = (String)this.getOption().getVariableValue("updatebsed", null);
        // With no updatebsed option, the entities are left unchanged and nothing is written.
        if (updatebsed == null) {
            return ;
        }

        Date updateDate = null;
        try {
            updateDate = SWCDateTimeUtils.parseDate(updatebsed);
        }  catch (ParseException e) {
            log.info(e.toString());
            throw new KDBizException(ExceptionUtils.getFullStackTrace(e));
        }

        // Changes the operation's own entities in place, which is why the caller writes the modify
        // record before calling this.
        for (DynamicObject data : dataEntities) {
            data.set("startdate", updateDate);
            data.set("updatetimes", data.getInt("updatetimes") + 1);
            data.set("modifier", currUserId);
            data.set("modifytime", now);
        }
        long t1 = System.currentTimeMillis();
        SWCDataServiceHelper bizDataHelper = new SWCDataServiceHelper("hsas_nonrecurbizdata");
        // Rows keep their identity and are written back by update, not deleted and resaved.
        bizDataHelper.update(dataEntities);
    }
}
