/*
 * Abandons the on-hold bills selected on a page. The bill ids come from an application cache
 * region shared with the release operation, keyed by page id; if that set is missing or empty,
 * nothing changes. For the loaded bills it first restores each affected calculation person's
 * status from the latest status-change record. It then updates the pay and allocation details and
 * clears pending hsas_onholdfile rows. Only after that does it stamp every bill with a new status,
 * time and user.
 */
package kd.swc.hsas.opplugin.web.onhold;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.swc.hsas.business.onhold.helper.OnHoldBillHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.enums.OnHoldStatusEnum;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.opplugin.web.SWCDataBaseOp;

/**
 * 工资保留单-放弃操作
 */
public final class OnHoldBillAbandonOp extends SWCDataBaseOp {

    /**
     * Same region name as in OnHoldBillReleaseOp; the id sets inside it are stored per page id.
     */
    private final static String HSAS_ONHOLD_CACHE_KEY = "hsas_onhold_cache_key";

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        e.getFieldKeys().add("org.id");
        e.getFieldKeys().add("msgstatus");
        e.getFieldKeys().add("employee.name");
        e.getFieldKeys().add("employee.empnumber");
        e.getFieldKeys().add("startdate");
        e.getFieldKeys().add("enddate");
        e.getFieldKeys().add("salaryfile.id");
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        // Bills are chosen only through the cached set, not through the operation's data entities,
        // so without a set for this page nothing is changed.
        String pageId = this.getOption().getVariableValue("pageId");
        ISWCAppCache appCache = SWCAppCache.get(HSAS_ONHOLD_CACHE_KEY);
        Set<Long> onHoldAbandonIdSet = appCache.get("onHoldAbandonIdSet_" + pageId, HashSet.class);
        if(onHoldAbandonIdSet == null || onHoldAbandonIdSet.size() == 0){
            return;
        }

        DynamicObject[] onHoldDatas = OnHoldBillHelper.queryOnHoldByDataByIdSet(onHoldAbandonIdSet);
        // If the query finds none of the cached ids, both updates are skipped.
        if(onHoldDatas != null && onHoldDatas.length != 0){
            Date currDate = new Date();
            // The person, detail and bill updates all share this one timestamp and user id.
            Long userId = RequestContext.get().getCurrUserId();

            // 找到物理核算任务人员删除之前的状态值
            this.updateCalPersonOnHoldStatus(onHoldDatas, currDate, userId);

            // 修改工资保留单的状态
            this.updateOnHoldStatus(onHoldDatas, currDate, userId);
        }

    }

    /**
     * 修改核算人员状态
     * @param onHoldDatas
     * @param currDate
     * @param userId
     */
    private void updateCalPersonOnHoldStatus(DynamicObject[] onHoldDatas, Date currDate, Long userId) {
        // 核算任务下人员已删除的保练单的员工薪资档案id
        Set<Long> salaryFileIdSet = new HashSet<>(onHoldDatas.length);
        // 核算任务下人员未删除的保练单的核算任务人员id
        Map<Long, Set<Long>> calPersonAndSalaryIdMap = new HashMap<>(onHoldDatas.length);

        // Bills are split by caltableid. A positive id links a calculation person, and its salary
        // file becomes a map key; zero or less marks a pending bill, which keeps only its salary
        // file id. Example: bills (7, file 100), (8, file 100) and (0, file 200) give map {100:
        // {7, 8}} and set {200}.
        for (DynamicObject onHoldDataObj: onHoldDatas){
            long calPersonId = onHoldDataObj.getLong("caltableid");
            long salaryFileId = onHoldDataObj.getLong("salaryfile.id");

            if(calPersonId > 0){
                // Several bills on one salary file collect their person ids in one set; putting an
                // existing set back just replaces it with itself.
                Set<Long> calPersonIdSet = calPersonAndSalaryIdMap.get(salaryFileId);
                if(calPersonIdSet == null){
                    calPersonIdSet = new HashSet<>(16);
                }
                calPersonIdSet.add(calPersonId);
                calPersonAndSalaryIdMap.put(salaryFileId, calPersonIdSet);
            }else{
                // 待发放的
                salaryFileIdSet.add(salaryFileId);
            }
        }

        // 待发放的直接删除历史
        if(salaryFileIdSet.size() > 0){
            // A batch that mixes linked and pending bills runs both branches, pending ones first.
            this.salaryFileAbandon(salaryFileIdSet, calPersonAndSalaryIdMap, currDate, userId);
        }

        if(calPersonAndSalaryIdMap.size() > 0){
            this.calPersonAbandon(calPersonAndSalaryIdMap, currDate, userId);
        }
    }



    /**
     * Restores persons of linked bills. It selects the bills' hsas_calperson rows on the map's
     * salary files that are still on hold, reads their status-change records of type "2", and
     * writes back the latest recorded previous status. Persons without such a record stay on hold.
     */
    private void calPersonAbandon(Map<Long, Set<Long>> calPersonAndSalaryIdMap, Date currDate, Long userId){
        // 核算任务人员处于保留期间的状态
        SWCDataServiceHelper calPersonHelper = new SWCDataServiceHelper("hsas_calperson");
        // Selection is by salary file and limited to the person ids the bills carried.
        Set<Long> billCalPersonIdSet = new HashSet<>(16);
        for (Set<Long> calPersonIdSet : calPersonAndSalaryIdMap.values()) {
            billCalPersonIdSet.addAll(calPersonIdSet);
        }
        QFilter calPersonFilter = new QFilter("salaryfile.id", "in", calPersonAndSalaryIdMap.keySet());
        calPersonFilter.and("id", "in", billCalPersonIdSet);
        calPersonFilter.and("onholdstatus", "=", String.valueOf(OnHoldStatusEnum.STATUS_ONHOLD.getCode()));
        DynamicObject[] calPersonOnHoldColl = calPersonHelper.query("id,onholdstatus,caltask.id,salaryfile", new QFilter[]{calPersonFilter});
        if(calPersonOnHoldColl == null || calPersonOnHoldColl.length == 0){
            return;
        }
        // 找到所有核算周期下处于保留期间人员的id和之前的状态值（排除状态变更中存在新增状态的数据）
        List<Long> calPersonIdList = new ArrayList<>(calPersonOnHoldColl.length);
        for(DynamicObject calPersonOnHoldObj: calPersonOnHoldColl){
            calPersonIdList.add(calPersonOnHoldObj.getLong("id"));
        }
        SWCDataServiceHelper statusChangeHelper = new SWCDataServiceHelper("hsas_calpersononholdrcd");
        QFilter statusChangeFilter = new QFilter("calpersonid", "in", calPersonIdList);
        statusChangeFilter.and("onholdtype", "=", "2");
        // 按时间正序，同一个核算任务人员有多个状态变更单时后写入的覆盖先写入的，取最新的
        DynamicObject[] statusChangeColl = statusChangeHelper.query("calpersonid,beforestatus", new QFilter[]{statusChangeFilter}, "modifytime asc");
        Map<Long, String> calPersonOnHoldMap = new HashMap<>(16);
        // Example: records for person 5 with beforestatus X and then empty leave 5 mapped to a
        // single space.
        for(DynamicObject statusChangeObj: statusChangeColl){
            String beforeStatus = statusChangeObj.getString("beforestatus");
            if(SWCStringUtils.isEmpty(beforeStatus)){
                // An empty previous status becomes a single space, so the person still counts as
                // found and is overwritten; a missing key means no record and no change.
                calPersonOnHoldMap.put(statusChangeObj.getLong("calpersonid"), " ");
            }else{
                calPersonOnHoldMap.put(statusChangeObj.getLong("calpersonid"), beforeStatus);
            }
        }

        // 遍历，修改数据
        List<DynamicObject> needUpdateCalPersonList = new ArrayList<>(10);
        for(DynamicObject calPersonOnHoldObj: calPersonOnHoldColl){
            long calPersonId = calPersonOnHoldObj.getLong("id");
            String beforeStatus = calPersonOnHoldMap.get(calPersonId);
            if(beforeStatus != null) {
                calPersonOnHoldObj.set("onholdstatus", beforeStatus);
                needUpdateCalPersonList.add(calPersonOnHoldObj);
            }
        }

        if(needUpdateCalPersonList.size() > 0){
            // 修改任务周期下人员的状态
            DynamicObject[] needUpdateCalPersonColl = new DynamicObject[needUpdateCalPersonList.size()];
            for (int i = 0; i < needUpdateCalPersonList.size(); i++) {
                needUpdateCalPersonColl[i] = needUpdateCalPersonList.get(i);
            }
            calPersonHelper.update(needUpdateCalPersonColl);
        }

        // The same person-to-restored-status map, with the on-hold code, drives the pay-detail and
        // allocation-detail updates.
        if(calPersonOnHoldMap.size() > 0){
            // 修改核算任务下薪资发放流水明细包账状态
            OnHoldBillHelper.updatePayDetailStatusByCalPerson(calPersonOnHoldMap, currDate, userId, OnHoldStatusEnum.STATUS_ONHOLD.getCode());
            // 修改核算任务下分摊人员费用分摊人员状态
            OnHoldBillHelper.updateAllotDetailStatusByCalPerson(calPersonOnHoldMap, currDate, userId);
        }
    }


    /**
     * Handles pending bills like calPersonAbandon, but by their salary file ids and with
     * status-change records of type "1". It then deletes those files' hsas_onholdfile rows whose
     * status is on hold or to pay.
     */
    private void salaryFileAbandon(Set<Long> salaryFileIdSet, Map<Long, Set<Long>> calPersonAndSalaryIdMap, Date currDate, Long userId){
        SWCDataServiceHelper calPersonHelper = new SWCDataServiceHelper("hsas_calperson");
        QFilter calPersonFilter = new QFilter("salaryfile.id", "in", salaryFileIdSet);
        calPersonFilter.and("onholdstatus", "=", String.valueOf(OnHoldStatusEnum.STATUS_ONHOLD.getCode()));
        DynamicObject[] calPersonOnHoldColl = calPersonHelper.query("id,onholdstatus,caltask.STARTDATE,caltask.ENDDATE,caltask.id,salaryfile", new QFilter[]{calPersonFilter});
        if(calPersonOnHoldColl == null || calPersonOnHoldColl.length == 0){
            // When no on-hold person exists, only the pending hsas_onholdfile rows are deleted.
            SWCDataServiceHelper onHoldFileHelper = new SWCDataServiceHelper("hsas_onholdfile");
            QFilter onHoldFileFilter = new QFilter("salaryfile.id", "in", salaryFileIdSet);
            onHoldFileFilter.and("status", "in", new String[]{String.valueOf(OnHoldStatusEnum.STATUS_ONHOLD.getCode()), String.valueOf(OnHoldStatusEnum.STATUS_TOPAY.getCode())});
            onHoldFileHelper.deleteByFilter(new QFilter[]{onHoldFileFilter});
            return;
        }

        // 找到所有核算周期下处于保留期间人员的id和之前的状态值（排除状态变更中存在新增状态的数据）
        // 找到需要修改的核算任务下的人员
        List<Long> calPersonIdList = new ArrayList<>(calPersonOnHoldColl.length);
        for(DynamicObject calPersonOnHoldObj: calPersonOnHoldColl){
            calPersonIdList.add(calPersonOnHoldObj.getLong("id"));
        }
        SWCDataServiceHelper statusChangeHelper = new SWCDataServiceHelper("hsas_calpersononholdrcd");
        QFilter statusChangeFilter = new QFilter("calpersonid", "in", calPersonIdList);
        statusChangeFilter.and("onholdtype", "=", "1");
        // 按时间正序，同一个核算任务人员有多个状态变更单时后写入的覆盖先写入的，取最新的
        DynamicObject[] statusChangeColl = statusChangeHelper.query("calpersonid,beforestatus", new QFilter[]{statusChangeFilter}, "modifytime asc");
        Map<Long, String> calPersonOnHoldMap = new HashMap<>(16);
        for(DynamicObject statusChangeObj: statusChangeColl){
            String beforeStatus = statusChangeObj.getString("beforestatus");
            if(SWCStringUtils.isEmpty(beforeStatus)){
                calPersonOnHoldMap.put(statusChangeObj.getLong("calpersonid"), " ");
            }else{
                calPersonOnHoldMap.put(statusChangeObj.getLong("calpersonid"), beforeStatus);
            }
        }

        // 遍历，修改数据
        List<DynamicObject> needUpdateCalPersonList = new ArrayList<>(10);
        for(DynamicObject calPersonOnHoldObj: calPersonOnHoldColl){
            Long calPersonId = calPersonOnHoldObj.getLong("id");
            String status = calPersonOnHoldMap.get(calPersonId);

            if(status != null){
                calPersonOnHoldObj.set("onholdstatus", status);
                needUpdateCalPersonList.add(calPersonOnHoldObj);
            }
        }

        if(needUpdateCalPersonList.size() > 0){
            // 修改任务周期下人员的状态
            DynamicObject[] needUpdateCalPersonColl = new DynamicObject[needUpdateCalPersonList.size()];
            for (int i = 0; i < needUpdateCalPersonList.size(); i++) {
                needUpdateCalPersonColl[i] = needUpdateCalPersonList.get(i);
            }
            calPersonHelper.update(needUpdateCalPersonColl);
        }

        if(calPersonOnHoldMap.size() > 0){
            // 修改核算任务下薪资发放流水明细包账状态
            OnHoldBillHelper.updatePayDetailStatusByCalPerson(calPersonOnHoldMap, currDate, userId, OnHoldStatusEnum.STATUS_ONHOLD.getCode());
            // 修改核算任务下分摊人员费用分摊人员状态
            OnHoldBillHelper.updateAllotDetailStatusByCalPerson(calPersonOnHoldMap, currDate, userId);
        }

        // 清空历史待发生记录
        if(salaryFileIdSet.size() > 0){
            // Deletion runs after the person and detail updates and removes both on-hold and
            // to-pay rows of each pending salary file.
            SWCDataServiceHelper onHoldFileHelper = new SWCDataServiceHelper("hsas_onholdfile");
            QFilter onHoldFileFilter = new QFilter("salaryfile.id", "in", salaryFileIdSet);
            onHoldFileFilter.and("status", "in", new String[]{String.valueOf(OnHoldStatusEnum.STATUS_ONHOLD.getCode()), String.valueOf(OnHoldStatusEnum.STATUS_TOPAY.getCode())});
            onHoldFileHelper.deleteByFilter(new QFilter[]{onHoldFileFilter});
        }
    }

    /**
     * Gives every loaded bill status code 5 plus the shared time and user, then saves them in one
     * batch. These are the bills queried from the cached ids, not the operation's data entities.
     */
    private void updateOnHoldStatus(DynamicObject[] onHoldDatas, Date currDate, Long userId) {
        SWCDataServiceHelper onHoldHelper = new SWCDataServiceHelper("hsas_onholdbill");
        // 把所有选中的数据 工资保留申请单的状态修改为 放弃
        for (DynamicObject dynamicObject : onHoldDatas) {
            dynamicObject.set("status",String.valueOf(5));
            dynamicObject.set("modifytime", currDate);
            dynamicObject.set("modifier", userId);
        }
        // TODO 需要失败处理！
        onHoldHelper.update(onHoldDatas);
    }

}
