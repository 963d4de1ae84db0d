package kd.swc.hsas.business.bizdata.service;

import java.text.ParseException;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.swc.hsas.business.bizdata.entity.BizDataModifyRecEntity;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;

/**
 * 业务数据修改记录（hsas_bizdatamodifyrecord）及修改生效日期、作废引起的追溯事件检查
 */
public final class BizDataModifyRecHelper {

    /** 修改生效结束 */
    public static final String OP_UPDATE_BSLED = "2";

    /** 修改生效起始 */
    public static final String OP_UPDATE_BSED = "4";

    private BizDataModifyRecHelper() {
    }

    /**
     * 保存修改记录，修改人、创建人为当前用户
     */
    public static void saveBizDataModifyRec(List<BizDataModifyRecEntity> modifyRecs) {
        MainEntityType type = EntityMetadataCache.getDataEntityType("hsas_bizdatamodifyrecord");
        long userId = RequestContext.get().getCurrUserId();
        Date now = new Date();
        DynamicObject[] records = new DynamicObject[modifyRecs.size()];
        for (int i = 0; i < records.length; i++) {
            BizDataModifyRecEntity rec = modifyRecs.get(i);
            DynamicObject record = (DynamicObject) type.createInstance();
            record.set("assignment", rec.getAssignmentId());
            record.set("adminorg", rec.getAdminOrgId());
            record.set("bizdatanum", rec.getBizDataNum());
            record.set("opbizdatanum", rec.getOpBizDataNum());
            record.set("bizitem", rec.getBizItemId());
            record.set("bizitemgroup", rec.getBizItemGroupId());
            record.set("updatefield", rec.getUpdateField());
            record.set("beforeupdate", rec.getBeforeUpdate());
            record.set("afterupdate", rec.getAfterUpdate());
            record.set("description", rec.getDescription());
            record.set("datasources", rec.getDataSources());
            record.set("operate", rec.getOperate());
            record.set("dataid", rec.getDataId());
            record.set("modeltype", rec.getModelType());
            record.set("modifier", userId);
            record.set("modifytime", now);
            record.set("creator", userId);
            record.set("createtime", now);
            records[i] = record;
        }
        new SWCDataServiceHelper("hsas_bizdatamodifyrecord").save(records);
    }

    /**
     * 业务项目监听该操作类型（opType）的业务数据
     */
    public static List<DynamicObject> getValidDyList(DynamicObject[] bizDatas, String opType) {
        return BizDataNewServiceHelper.listening(Arrays.asList(bizDatas), opType);
    }

    /**
     * 重复性数据修改生效起始后检查追溯：追溯日期为原、新生效日期中较早者；oldDateMap 为业务数据 id 到原日期（bsed、bsled）
     */
    public static void checkAndCreateRetroEventByRecurUpdateBsed(List<DynamicObject> bizDatas,
            Map<Long, Map<String, Date>> oldDateMap) {
        BizDataNewServiceHelper.createRetroEvents(bizDatas, OP_UPDATE_BSED,
                bizData -> earlier(bizData.getDate("startdate"), oldDate(oldDateMap, bizData, "bsed")));
    }

    /**
     * 重复性数据修改生效结束后检查追溯：原、新结束日期中较早者的次日起的期间受影响（无结束日期为长期有效）
     */
    public static void checkAndCreateRetroEventByRecurUpdateBsled(List<DynamicObject> bizDatas,
            Map<Long, Map<String, Date>> oldDateMap) {
        BizDataNewServiceHelper.createRetroEvents(bizDatas, OP_UPDATE_BSLED, bizData -> {
            Date end = earlier(bizData.getDate("enddate"), oldDate(oldDateMap, bizData, "bsled"));
            return end == null ? null : new Date(end.getTime() + 24L * 3600 * 1000);
        });
    }

    /**
     * 业务数据记录（横表）修改生效日期前检查追溯：记录下的一次性数据，追溯日期为原生效日期与新生效日期中较早者
     */
    public static void checkAndCreateRetroEventByRecordUpdateBsed(DynamicObject[] records, String updateBsed) {
        Date newDate;
        try {
            newDate = updateBsed == null ? null : SWCDateTimeUtils.parseDate(updateBsed);
        } catch (ParseException e) {
            throw new KDBizException(e.getMessage());
        }
        BizDataNewServiceHelper.createRetroEvents(getBizDataObjsByRecordIds(records), OP_UPDATE_BSED,
                bizData -> earlier(bizData.getDate("startdate"), newDate));
    }

    /**
     * 业务数据记录（横表）作废后，检查其一次性数据作废引起的追溯
     */
    public static void bizDataRecordAbandon(DynamicObject[] records) {
        List<DynamicObject> bizDatas = getBizDataObjsByRecordIds(records);
        BizDataNewServiceHelper.checkAndCreateRetroEventForAbandon(bizDatas.toArray(new DynamicObject[0]));
    }

    /**
     * 业务数据记录（横表）下的一次性业务数据
     */
    public static List<DynamicObject> getBizDataObjsByRecordIds(DynamicObject[] records) {
        List<Long> recordIds = Arrays.stream(records).map(r -> r.getLong("id")).collect(Collectors.toList());
        QFilter filter = new QFilter("bizdatarecord", "in", recordIds);
        return Arrays.asList(new SWCDataServiceHelper("hsas_nonrecurbizdata").loadDynamicObjectArray(new QFilter[] {filter}));
    }

    private static Date oldDate(Map<Long, Map<String, Date>> oldDateMap, DynamicObject bizData, String key) {
        Map<String, Date> oldDates = oldDateMap.get(bizData.getLong("id"));
        return oldDates == null ? null : oldDates.get(key);
    }

    private static Date earlier(Date a, Date b) {
        if (a == null || b == null) {
            return a == null ? b : a;
        }
        return a.before(b) ? a : b;
    }
}
