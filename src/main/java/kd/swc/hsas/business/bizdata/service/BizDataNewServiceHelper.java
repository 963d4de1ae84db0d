package kd.swc.hsas.business.bizdata.service;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * 业务数据服务：检查业务数据的新增、修改、作废是否影响已核算的期间，影响时生成补发、补扣业务事件（hsas_retroevent）
 * <p>
 * 监听的操作类型（业务项目 listenoptype，多选如 ",1,4,"）：1 保存，2 修改生效结束，3 作废，4 修改生效起始，5 更新薪资核算组。
 * 仅业务项目开启变动监听（ischangelisten）且监听该操作类型时检查；薪资档案存在核算任务期间结束日不早于追溯日期的核算人员时，即已核算期间受影响。
 */
public final class BizDataNewServiceHelper {

    /** 作废 */
    public static final String OP_ABANDON = "3";

    private BizDataNewServiceHelper() {
    }

    /**
     * 保存（1）或更新薪资核算组（5）后检查并生成追溯事件，追溯日期为生效日期
     */
    public static void checkAndCreateRetroEventForSaveBizData(DynamicObject[] bizDatas, String opType) {
        createRetroEvents(Arrays.asList(bizDatas), opType, bizData -> bizData.getDate("startdate"));
    }

    /**
     * 作废后检查并生成追溯事件，追溯日期为生效日期
     */
    public static void checkAndCreateRetroEventForAbandon(DynamicObject[] bizDatas) {
        createRetroEvents(Arrays.asList(bizDatas), OP_ABANDON, bizData -> bizData.getDate("startdate"));
    }

    /**
     * 业务项目监听该操作类型的业务数据
     */
    static List<DynamicObject> listening(List<DynamicObject> bizDatas, String opType) {
        Set<Long> bizItemIds = bizDatas.stream().map(d -> d.getLong("bizitem.id")).collect(Collectors.toSet());
        Map<Long, DynamicObject> bizItems = new HashMap<>(16);
        if (!bizItemIds.isEmpty()) {
            for (DynamicObject bizItem : new SWCDataServiceHelper("hsbs_bizitem").query(
                    "id,ischangelisten,listenoptype,retroreason", new QFilter[] {new QFilter("id", "in", bizItemIds)})) {
                bizItems.put(bizItem.getLong("id"), bizItem);
            }
        }
        List<DynamicObject> result = new ArrayList<>(bizDatas.size());
        for (DynamicObject bizData : bizDatas) {
            DynamicObject bizItem = bizItems.get(bizData.getLong("bizitem.id"));
            if (bizItem != null && bizItem.getBoolean("ischangelisten") && bizItem.getString("listenoptype") != null
                    && Arrays.asList(bizItem.getString("listenoptype").split(",")).contains(opType)) {
                result.add(bizData);
            }
        }
        return result;
    }

    /**
     * 对监听该操作类型的业务数据，追溯日期落在已核算期间内（或之前）时生成追溯事件
     */
    static void createRetroEvents(List<DynamicObject> bizDatas, String opType, Function<DynamicObject, Date> retroDateOf) {
        List<DynamicObject> events = new ArrayList<>(bizDatas.size());
        SWCDataServiceHelper calPersonHelper = new SWCDataServiceHelper("hsas_calperson");
        SWCDataServiceHelper eventHelper = new SWCDataServiceHelper("hsas_retroevent");
        long userId = RequestContext.get().getCurrUserId();
        Date now = new Date();
        for (DynamicObject bizData : listening(bizDatas, opType)) {
            Date retroDate = retroDateOf.apply(bizData);
            long salaryFileId = bizData.getLong("salaryfile.id");
            if (retroDate == null || salaryFileId == 0L) {
                continue;
            }
            QFilter calculated = new QFilter("salaryfile", "=", salaryFileId).and("caltask.enddate", ">=", retroDate);
            if (!calPersonHelper.isExists(new QFilter[] {calculated})) {
                continue;
            }
            DynamicObject bizItem = new SWCDataServiceHelper("hsbs_bizitem").loadSingle(bizData.getLong("bizitem.id"));
            DynamicObject event = eventHelper.generateEmptyDynamicObject();
            event.set("salaryfile", bizData.get("salaryfile"));
            event.set("employee", bizData.get("employee"));
            event.set("bizitem", bizItem);
            event.set("retroreason", bizItem.get("retroreason"));
            event.set("retrodate", retroDate);
            event.set("bizdataid", bizData.getLong("id"));
            event.set("bizdatanum", bizData.getString("identifynumber"));
            event.set("optype", opType);
            event.set("creator", userId);
            event.set("createtime", now);
            events.add(event);
        }
        eventHelper.save(events.toArray(new DynamicObject[0]));
    }
}
