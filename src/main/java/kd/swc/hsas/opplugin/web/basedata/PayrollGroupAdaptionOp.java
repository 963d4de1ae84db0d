/*
 * Keeps the cost adaption mapping records (pcs_costadaptionmap) of payroll groups in step with
 * their lifecycle, but only when cost is enabled. At transaction start it loads the existing
 * mappings of the processed groups, keyed by group id, and turns the operation key into a status.
 * saveOrUpdateCostAdaptionInfo then updates or creates one mapping per group and, for status "C",
 * also adds a separate mapping keyed on the version id from getRefId. generateCostAdaptionMapObj
 * supplies new mapping objects with their audit fields already set.
 */
package kd.swc.hsas.opplugin.web.basedata;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.cost.CostHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.constants.SWCCostConstants;
import kd.swc.hsbp.opplugin.web.SWCDataBaseOp;

/**
 * 薪资核算组成本适配操作插件
 *
 **/
public final class PayrollGroupAdaptionOp extends SWCDataBaseOp {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // getRefId needs sourcevid, and costadaption and hrorg supply the mapping's values.
        e.getFieldKeys().add("sourcevid");
        e.getFieldKeys().add("costadaption");
        e.getFieldKeys().add("hrorg");
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        // 判断是否启用了成本
        if(!CostHelper.isEnableCost()){
            return;
        }
        DynamicObject[] payrollGroupObjs = e.getDataEntities();
        List<Long> payrollGroupIdList = new ArrayList<>(payrollGroupObjs.length);
        for (DynamicObject payrollGroupObj : payrollGroupObjs) {
            Long id = payrollGroupObj.getLong("id");
            // Groups with id 0 are left out of the lookup, so they always get a newly generated
            // mapping later.
            if (id != 0) {
                payrollGroupIdList.add(id);
            }
        }
        // 查询薪资核算组的成本适配映射记录，准备更新映射状态
        SWCDataServiceHelper payrollGroupHelper = new SWCDataServiceHelper("pcs_costadaptionmap");
        // Mappings are restricted to the payroll group map object, so source ids that belong to
        // other object types are not picked up.
        QFilter qFilter = new QFilter("mapobj.id", "=", SWCCostConstants.MAPOBJ_PAYROLLGROUP);
        qFilter.and(new QFilter("source", "in", payrollGroupIdList));
        DynamicObject[] costAdaptionMapObjArr = payrollGroupHelper.query("status,source,costadaption,modifytime,modifier,hrorg", new QFilter[]{qFilter});
        Map<Long, DynamicObject> costAdaptionMap = new HashMap<>(costAdaptionMapObjArr.length);
        for (DynamicObject costAdaptionMapObj : costAdaptionMapObjArr) {
            // If several mappings share a source, the last one read wins.
            costAdaptionMap.put(costAdaptionMapObj.getLong("source"), costAdaptionMapObj);
        }
        String operationKey = e.getOperationKey();
        // Status per operation: save and unsubmit give "A", submit and unaudit give "B",
        // confirmchange and audit give "C". Any other key writes nothing.
        switch (operationKey) {
            case "save":
            case "unsubmit":
                saveOrUpdateCostAdaptionInfo(payrollGroupObjs, costAdaptionMap, "A");
                break;
            case "submit":
            case "unaudit":
                saveOrUpdateCostAdaptionInfo(payrollGroupObjs, costAdaptionMap, "B");
                break;

            case "confirmchange":
            case "audit":
                saveOrUpdateCostAdaptionInfo(payrollGroupObjs, costAdaptionMap, "C");
                break;

            default:
                break;
        }

    }

    /**
     *  更新 and 新增 薪资核算组成本适配映射状态
     * @param payrollGroupObjs 需要更新状态的单据对象
     * @param costAdaptionMap 已存在的映射情况
     * @param status 要更新的状态
     */
    private void saveOrUpdateCostAdaptionInfo(DynamicObject[] payrollGroupObjs, Map<Long, DynamicObject> costAdaptionMap, String status) {
        DynamicObjectCollection payrollGroupObjColl = new DynamicObjectCollection();
        DynamicObjectCollection payrollGroupHisObjColl = new DynamicObjectCollection();
        // 当前用户及当前时间
        Long userId = (Long) RequestContext.get().getCurrUserId();
        Date currentDate = new Date();
        SWCDataServiceHelper payrollGroupHelper = new SWCDataServiceHelper("pcs_costadaptionmap");
        for (DynamicObject payrollGroupObj : payrollGroupObjs) {
            Long payrollGroupObjId = payrollGroupObj.getLong("id");
            // 获取薪资核算组已存在的映射记录，如果没有的话要新建
            DynamicObject costAdaptionMappingObj = costAdaptionMap.get(payrollGroupObjId);
            if (costAdaptionMappingObj == null) {
                costAdaptionMappingObj = generateCostAdaptionMapObj();
                costAdaptionMappingObj.set("source", payrollGroupObjId);
            }
            // 单据中有成本适配和组织时取单据中的值；否则取映射表中已保存的值
            long costAdaptionId = payrollGroupObj.getLong("costadaption.id");
            long hrOrgId = payrollGroupObj.getLong("hrorg.id");
            // If either value is missing, both are taken from the mapping, so the pair stays
            // consistent. For a newly generated mapping both then become 0.
            if (costAdaptionId == 0L || hrOrgId == 0L) {
                costAdaptionId = costAdaptionMappingObj.getLong("costadaption.id");
                hrOrgId = costAdaptionMappingObj.getLong("hrorg.id");
            }
            if ("C".equals(status)) {
                // Example: auditing a group with sourcevid 500 updates its own mapping to "C" and
                // adds a second new mapping with source 500 and the same cost adaption and
                // organisation.
                long vId = getRefId(payrollGroupObj);
                DynamicObject costAdaptionHisMappingObj = generateCostAdaptionMapObj();
                costAdaptionHisMappingObj.set("source", vId);
                costAdaptionHisMappingObj.set("costadaption", costAdaptionId);
                costAdaptionHisMappingObj.set("hrorg", hrOrgId);
                costAdaptionHisMappingObj.set("status", "C");
                payrollGroupHisObjColl.add(costAdaptionHisMappingObj);
            }
            costAdaptionMappingObj.set("costadaption", costAdaptionId);
            costAdaptionMappingObj.set("hrorg", hrOrgId);
            // modifytime and modifier are refreshed on every write, whether the mapping is
            // existing or new.
            costAdaptionMappingObj.set("status", status);
            costAdaptionMappingObj.set("modifytime", currentDate);
            costAdaptionMappingObj.set("modifier", userId);
            payrollGroupObjColl.add(costAdaptionMappingObj);
        }
        // Current mappings and version mappings are saved in two separate calls; the second
        // collection is empty unless the status is "C".
        payrollGroupHelper.save(payrollGroupObjColl);
        payrollGroupHelper.save(payrollGroupHisObjColl);
    }

    private long getRefId(DynamicObject payrollGroupObj) {
        long vId = payrollGroupObj.getLong("sourcevid");
        // When sourcevid is unset, the current version of the same boid is loaded. If that
        // version's sourcevid points back to this object's id, boid is used; otherwise 0 is
        // returned.
        if (vId == 0) {
            long boId = payrollGroupObj.getLong("boid");
            SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_payrollgrp");
            QFilter idFilter = new QFilter("id", "=", boId);
            idFilter.and(new QFilter("iscurrentversion", "=", "1"));
            DynamicObject dynamicObject = helper.loadOne("sourcevid", new QFilter[]{idFilter});
            long sourceVid = dynamicObject.getLong("sourcevid");
            Long payrollGroupObjId = payrollGroupObj.getLong("id");
            if (payrollGroupObjId.equals(sourceVid)) {
                vId = boId;
            }
        }
        return vId;
    }

    /**
     * 生成成本适配映射对象
     *
     * @return 映射单据
     */
    private DynamicObject generateCostAdaptionMapObj() {
        SWCDataServiceHelper payrollGroupHelper = new SWCDataServiceHelper("pcs_costadaptionmap");
        // Creation and modification fields are filled from the current user and time, and mapobj
        // marks the record as a payroll group mapping. Callers then set the source, values and
        // status.
        DynamicObject costAdaptionMappingObj = payrollGroupHelper.generateEmptyDynamicObject();
        // 添加单据的基础字段值
        Long userId = (Long) RequestContext.get().getCurrUserId();
        Date currentDate = new Date();
        costAdaptionMappingObj.set("createtime", currentDate);
        costAdaptionMappingObj.set("creator", userId);
        costAdaptionMappingObj.set("modifier", userId);
        costAdaptionMappingObj.set("modifytime", currentDate);
        costAdaptionMappingObj.set("mapobj", SWCCostConstants.MAPOBJ_PAYROLLGROUP);
        return costAdaptionMappingObj;
    }

}
