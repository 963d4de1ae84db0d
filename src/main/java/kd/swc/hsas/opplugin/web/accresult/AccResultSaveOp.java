/*
 * Saves accumulator opening results and rounds their values to the accumulator's precision before
 * the transaction. The "isModify" option chooses the path. On modify, only adjustment entries that
 * are not yet stored are rounded and added to resultvalue. On a new save, resultvalue is rounded
 * and copied into every adjustment entry. Around the transaction, the salary-calculation mutex is
 * released by global person, both at the start and on rollback.
 */
package kd.swc.hsas.opplugin.web.accresult;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.RollbackOperationArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.swc.hsas.business.accumulator.AccCalMutexUtils;
import kd.swc.hsas.opplugin.validator.accresult.AccResultSaveValidator;
import kd.swc.hsbp.business.item.utils.ItemDataUtils;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.opplugin.web.SWCDataBaseOp;

/**
 * 保存算薪期初结果数据后处理
 */
public final class AccResultSaveOp extends SWCDataBaseOp {

    /**
     * Loads the fields that the rounding steps and the mutex release read, including adjustentry
     * and adjustamount, which both save paths rewrite.
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs args) {
        // id
        args.getFieldKeys().add("id");
        // 累积器
        args.getFieldKeys().add("acc");
        // 人员
        args.getFieldKeys().add("employee");
        // 薪资档案
        args.getFieldKeys().add("salaryfile");
        // 生效时间
        args.getFieldKeys().add("startdate");
        // 失效时间
        args.getFieldKeys().add("enddate");
        // 币别
        args.getFieldKeys().add("currency");
        // 累积值
        args.getFieldKeys().add("resultvalue");
        // 调整记录
        args.getFieldKeys().add("adjustentry");
        // 核算人员
        args.getFieldKeys().add("globalperson");
        // 累计调整值
        args.getFieldKeys().add("adjustamount");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs args) {
        args.addValidator(new AccResultSaveValidator());
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs args) {
        DynamicObject[] accResultArray = args.getDataEntities();
        // 是否是修改数据
        boolean isModify = false;
        Map<String, String> optionMap = getOption().getVariables();
        // Takes the modify path only when the option equals the string "true"; an absent or other
        // value takes the new-save path.
        if (SWCStringUtils.equals(Boolean.TRUE.toString(), optionMap.get("isModify"))) {
            isModify = true;
        }
        if (isModify) {
            dealEntryDataForModify(accResultArray);
        } else {
            initSaveDealData(accResultArray);
        }
    }

    /**
     * 处理修改时数据
     */
    private void dealEntryDataForModify(DynamicObject[] accResultArray) {
        if (accResultArray == null) {
            return;
        }
        // The submitted ids are used to load the stored versions of the same results, so new
        // entries can be told apart from stored ones.
        List<Long> accResultIdList = Arrays.asList(accResultArray).stream().map(obj1 -> obj1.getLong("id")).collect(Collectors.toList());
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_accresult");
        String fields = "id,adjustentry.adjustamount,adjustentry";
        DynamicObject[] existAccDataArr = helper.load(fields, new QFilter[]{new QFilter("id", "in", accResultIdList)});
        Map<Long, Map<Long, DynamicObject>> existAccMap = new HashMap<>(16);
        Map<Long, DynamicObject> tempMap = null;
        // Builds result id → (entry id → entry) from the stored data; a result whose adjustentry
        // comes back null is left out.
        for (DynamicObject obj : existAccDataArr) {
            DynamicObjectCollection entryList = obj.getDynamicObjectCollection("adjustentry");
            if (entryList != null) {
                tempMap = new HashMap<>(entryList.size());
                for (DynamicObject entry : entryList) {
                    tempMap.put(entry.getLong("id"), entry);
                }
                existAccMap.put(obj.getLong("id"), tempMap);
            }
        }
        // With no stored results at all, nothing is rounded and the submitted values are kept as
        // they are.
        if (existAccMap.isEmpty()) {
            return;
        }
        for (DynamicObject obj : accResultArray) {
            DynamicObjectCollection entryList = obj.getDynamicObjectCollection("adjustentry");
            if (entryList != null) {
                // 取数据类型
                long dataTypeId = obj.getLong("acc.datatype.id");
                // 取舍规则
                long dataRoundId = obj.getLong("acc.dataround.id");
                int newScale;
                // Example: a data type id of 1020 with a currency amtprecision of 2 gives scale 2.
                // Any other type takes its scale from the accumulator's dataprecision.
                if (1020L == dataTypeId) {
                    newScale = obj.getInt("currency.amtprecision");
                } else {
                    newScale = ItemDataUtils.getScal(obj.getLong("acc.dataprecision.id"));
                }
                tempMap = existAccMap.get(obj.getLong("id"));
                // A result with no stored entries is treated as if all of its entries are new.
                if (tempMap == null) {
                    tempMap = new HashMap<>(0);
                }
                BigDecimal adjustVal = BigDecimal.ZERO;
                for (DynamicObject entry : entryList) {
                    // Stored entries are neither rounded again nor added again; their amounts are
                    // taken to be already inside resultvalue.
                    if (tempMap.containsKey(entry.getLong("id"))) {
                        // 已存在的数据
                        continue;
                    }
                    // 新增的数据，按新的保留位数重新精度处理一下
                    entry.set("adjustamount", entry.getBigDecimal("adjustamount").setScale(newScale, ItemDataUtils.getRoundingMode(dataRoundId)));
                    // 累积调整值
                    adjustVal = adjustVal.add(entry.getBigDecimal("adjustamount"));
                }
                // 重算resultvalue数据 = 已存在resultvalue + 新增的adjustamount
                BigDecimal resultVal = obj.getBigDecimal("resultvalue").add(adjustVal);
                // Example: resultvalue 100.00, new entries 1.005 and 2, scale 2, and a rounding
                // rule that resolves to HALF_UP. The entries become 1.01 and 2.00, adjustVal is
                // 3.01, and resultvalue is 103.01.
                resultVal = resultVal.setScale(newScale, ItemDataUtils.getRoundingMode(dataRoundId));
                obj.set("resultvalue", resultVal);
            }
        }
    }

    /**
     * 处理新增时业务数据
     */
    private void initSaveDealData(DynamicObject[] accResultArray) {
        if (accResultArray == null) {
            return;
        }
        for (DynamicObject accResult : accResultArray) {
            // 取数据类型
            long dataTypeId = accResult.getLong("acc.datatype.id");
            // 取舍规则
            long dataRoundId = accResult.getLong("acc.dataround.id");
            // 根据数据类型获取保留位数
            int newScale;
            // Uses the same scale choice as the modify path.
            if (1020L == dataTypeId) {
                newScale = accResult.getInt("currency.amtprecision");
            } else {
                newScale = ItemDataUtils.getScal(accResult.getLong("acc.dataprecision.id"));
            }
            //根据保留位数，进行累积值精度处理
            BigDecimal resultValue = accResult.getBigDecimal("resultvalue");
            // Example: 12.345 at scale 2 with HALF_UP becomes 12.35.
            resultValue = resultValue.setScale(newScale, ItemDataUtils.getRoundingMode(dataRoundId));
            accResult.set("resultvalue", resultValue);
            // 调整值
            DynamicObjectCollection entryList = accResult.getDynamicObjectCollection("adjustentry");
            if (!CollectionUtils.isEmpty(entryList)) {
                for (DynamicObject entry : entryList) {
                    // On a first save, every adjustment entry is set to the whole rounded
                    // resultvalue, so each entry holds 12.35 in the example above.
                    entry.set("adjustamount", resultValue);
                }
            }
        }
    }

    /**
     * Releases the mutex for the saved persons when the transaction begins.
     */
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        DynamicObject[] dataArr = e.getDataEntities();
        // 释放结果集互斥数据
        releaseCalMutexData(dataArr);
    }

    @Override
    public void rollbackOperation(RollbackOperationArgs e) {
        // Releasing again on rollback frees the persons if the save fails.
        DynamicObject[] dataArr = e.getDataEntitys();
        // 释放结果集互斥数据
        releaseCalMutexData(dataArr);
    }

    /**
     * 释放结果集互斥数据
     */
    private void releaseCalMutexData(DynamicObject[] dataArr) {
        if (dataArr == null || dataArr.length == 0) {
            return;
        }
        // A set, so a person with several results is released once; the "3" argument is passed
        // through unchanged.
        Set<Long> globalPersonIdSet = Arrays.asList(dataArr).stream().map(obj -> obj.getLong("globalperson")).collect(Collectors.toSet());
        AccCalMutexUtils.releaseSalaryCalMutexData(globalPersonIdSet,
                "3");
    }
}
