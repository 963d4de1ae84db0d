/*
 * Validates accumulation result records before they are saved, following one of two paths chosen
 * by the "isModify" option variable. For a modification, every record goes straight to the person
 * mutex check. For a new record, checkAccResultData first enforces required fields and start-date
 * alignment with the chosen accumulator. getExistAccResultMap then loads existing results that
 * match the batch, and checkAccResultIsExist rejects duplicates of the same employee, salary file
 * and accumulator while collecting the rest. Every record that reaches succDataList, with
 * personIndexMap keyed by global person id, is finally passed to checkAndAddSalaryCalMutexData,
 * which attaches any message AccCalMutexUtils leaves for that record's global person.
 */
package kd.swc.hsas.opplugin.validator.accresult;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.orm.query.QFilter;
import kd.swc.hsas.business.accumulator.AccCalMutexUtils;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.opplugin.validator.SWCDataBaseValidator;

public class AccResultSaveValidator extends SWCDataBaseValidator {

    private static final String CONNECTOR = "@;@";

    @Override
    public void validate() {
        super.validate();
        Map<String, String> optionMap = getOption().getVariables();
        boolean isModify = false;
        // Only the exact string "true" turns on the modify path; a missing variable or any other
        // value treats the batch as new records.
        if (SWCStringUtils.equals(Boolean.TRUE.toString(), optionMap.get("isModify"))) {
            isModify = true;
        }
        DynamicObject obj = null;

        List<Long> accIdList = new ArrayList<>(10);
        List<Long> personIdList = new ArrayList<>(10);
        List<Long> fileIdList = new ArrayList<>(10);
        List<ExtendedDataEntity> checkPassList = new ArrayList<>(10);
        Set<Long> globalPersonIdSet = new HashSet<>(16);

        Map<Long, Map<String,Long>> personIndexMap = new HashMap<>(16);
        List<ExtendedDataEntity> succDataList = new ArrayList<>(10);
        Map<String,Long> tempMap = null;
        for (ExtendedDataEntity dataEntity : dataEntities) {
            obj = dataEntity.getDataEntity();
            //修改的数据只做人员互斥控制
            if (isModify) {
                tempMap = new HashMap<>(2);
                tempMap.put("employee", obj.getLong("employee.id"));
                tempMap.put("salaryfile", obj.getLong("salaryfile.id"));
                // On this path globalperson is read straight from the record, whereas new records
                // get it copied from employee.globalperson.id in checkAccResultIsExist.
                personIndexMap.put(obj.getLong("globalperson"), tempMap);
                succDataList.add(dataEntity);
            } else {
                //校验新增累加结果数据
                boolean isCheckPass = checkAccResultData(dataEntity, obj);
                if (isCheckPass) {
                    // The four collections fill together and only for records that passed the
                    // field checks, so they stay empty when nothing passed.
                    accIdList.add(obj.getLong("acc.id"));
                    personIdList.add(obj.getLong("employee.id"));
                    fileIdList.add(obj.getLong("salaryfile.id"));
                    checkPassList.add(dataEntity);
                    globalPersonIdSet.add(obj.getLong("employee.globalperson.id"));
                }
            }
        }
        //如果累加结果数据存在人员、累加信息和当前数据一致的，进行提示，不允许保存
        if (!isModify) {
            // This runs even when no new record passed; getExistAccResultMap then returns an empty
            // map and checkAccResultIsExist adds nothing.
            Map<String, List<DynamicObject>> accResultMap = getExistAccResultMap(accIdList, personIdList, fileIdList, globalPersonIdSet);
            checkAccResultIsExist(checkPassList, accResultMap, personIndexMap, succDataList);
        }

        // personIndexMap and succDataList are filled either in the loop above or in
        // checkAccResultIsExist, which is why the mutex step comes after both.
        if(!succDataList.isEmpty()){
            //人员互斥并发度控制
            checkAndAddSalaryCalMutexData(personIndexMap,succDataList);
        }

    }


    /**
     * The error map is sized to the number of persons and filled by the utility calls; a record is
     * rejected only when a non-empty message sits under its globalperson value.
     */
    private void checkAndAddSalaryCalMutexData(Map<Long,Map<String,Long>> personIndexMap,List<ExtendedDataEntity> succDataList){
        //批量校验是否薪资正在核算，并发度控制
        Map<Long,String> errorDataMap = new HashMap<>(personIndexMap.size());
        AccCalMutexUtils.checkPersonHrIsCalingAndAddMutexData(personIndexMap,errorDataMap);

        //批量加入薪资核算人员互斥数据
        AccCalMutexUtils.addSalaryCalMutexData(personIndexMap,errorDataMap,"3");

        if(errorDataMap.isEmpty()){
            return;
        }

        //返回人员互斥校验错误信息
        for (ExtendedDataEntity entity : succDataList) {
            DynamicObject tempObj = entity.getDataEntity();
            String msg = errorDataMap.get(tempObj.getLong("globalperson"));
            if(SWCStringUtils.isNotEmpty(msg)){
                this.addErrorMessage(entity, msg);
            }
        }
    }

    /**
     * Records whose composite key already exists in accResultMap are rejected. The others get
     * globalperson set on the entity before being indexed, so the later mutex lookup by
     * globalperson finds them.
     */
    private void checkAccResultIsExist(List<ExtendedDataEntity> checkPassList, Map<String, List<DynamicObject>> accResultMap,
                                       Map<Long, Map<String, Long>> personIndexMap,List<ExtendedDataEntity> succDataList) {
        DynamicObject obj = null;
        List<DynamicObject> tempList = null;
        Map<String,Long> tempMap = null;
        Long globalPersonId = null;
        for (ExtendedDataEntity entity : checkPassList) {
            obj = entity.getDataEntity();
            tempList = accResultMap.get(obj.getLong("employee.id") + CONNECTOR + obj.getLong("salaryfile.id") + CONNECTOR + obj.getLong("acc.id"));
            if (tempList != null && tempList.size() > 0) {
                addErrorMessage(entity, ResManager.loadKDString("当前人员和累加器已存在相同实例的数据，请修改数据后再保存。", "AccResultSaveValidator_5", "swc-hsas-opplugin"));
            } else {
                globalPersonId = obj.getLong("employee.globalperson.id");
                // A record without a resolvable global person is stored and indexed under 0, so
                // all such records share one personIndexMap entry and the last one's ids win.
                if(globalPersonId == null){
                    globalPersonId = 0L;
                }
                obj.set("globalperson", globalPersonId);
                tempMap = new HashMap<>(2);
                tempMap.put("employee", obj.getLong("employee.id"));
                tempMap.put("salaryfile", obj.getLong("salaryfile.id"));
                personIndexMap.put(globalPersonId, tempMap);
                succDataList.add(entity);
            }
        }
    }

    private Map<String, List<DynamicObject>> getExistAccResultMap(List<Long> accIdList, List<Long> personIdList,
                                                                  List<Long> fileIdList, Set<Long> globalPersonIdSet) {
        // All lists grow together, so an empty accIdList means there is nothing to query and the
        // database is not hit with empty IN lists.
        if (accIdList.size() == 0) {
            return new HashMap<>(0);
        }
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_accresult");
        String fields = "id,employee.id,salaryfile.id,acc.id,resultvalue";

        QFilter qFilter = new QFilter("employee.id", "in", personIdList);
        qFilter.and("globalperson", "in", globalPersonIdSet);
        qFilter.and("acc.id", "in", accIdList);
        qFilter.and("salaryfile.id", "in", fileIdList);

        DynamicObjectCollection result = helper.queryOriginalCollection(fields, new QFilter[]{qFilter});
        // groupingBy keeps every row with the same key in one list, so any non-empty list counts
        // as a duplicate.
        return result.stream().collect(Collectors.groupingBy(obj -> obj.getLong("employee.id") + CONNECTOR
                + obj.getLong("salaryfile.id") + CONNECTOR + obj.getLong("acc.id")));
    }

    /**
     * Returns false at the first failed rule after adding exactly one error message. It may also
     * change obj by resetting salaryfile and currency to 0 when the accumulator does not need
     * them, and those values are then saved.
     */
    private boolean checkAccResultData(ExtendedDataEntity dataEntity, DynamicObject obj) {
        //1.必填检查
        //1.1结果值
        BigDecimal resultValue = obj.getBigDecimal("resultvalue");
        if (resultValue == null) {
            addErrorMessage(dataEntity, ResManager.loadKDString("结果值不能为空。","AccResultSaveValidator_0", "swc-hsas-opplugin"));
            return false;
        }
        //1.2.累计器
        // 获取累加器维度
        DynamicObject accObj = obj.getDynamicObject("acc");
        if (accObj == null) {
            addErrorMessage(dataEntity, ResManager.loadKDString("累加器不能为空。","AccResultSaveValidator_1", "swc-hsas-opplugin"));
            return false;
        }
        String accDimension = accObj.getString("accdimension");
        if ("2".equals(accDimension)) {
            // 累加器维度为2时，档案编号必填
            if (obj.getDynamicObject("salaryfile") == null) {
                addErrorMessage(dataEntity, ResManager.loadKDString("档案编号不能为空。","AccResultSaveValidator_2", "swc-hsas-opplugin"));
                return false;
            }
        } else {
            // 否则清空档案字段
            obj.set("salaryfile", 0L);
        }
        
        //1.3币种
        long dataTypeId = accObj.getLong("datatype.id");
        // The currency rule runs before the start date rule, so a record missing both reports only
        // the currency error.
        if (1020L == dataTypeId) {
            // 累加器数据类型为1020时，币种必填
            if (obj.getDynamicObject("currency") == null) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("币种不能为空。", "AccResultSaveValidator_7", "swc-hsas-opplugin"));
                return false;
            }
        } else {
            obj.set("currency", 0L);
        }
        
        Date startDate = obj.getDate("startdate");
        // 2.累加开始日期不能为空
        if (startDate == null) {
            addErrorMessage(dataEntity, ResManager.loadKDString("请填写“累加开始日期”。","AccResultSaveValidator_6", "swc-hsas-opplugin"));
            return false;
        }
        
        // 3.“累加开始日期”的“开始月/开始日/开始日期”需要与所选累加器的“开始月/开始日/开始日期”保持一致
        // 获取累加器“周期类型”和“开始日”
        String periodType = accObj.getString("periodtype");
        int startDay = accObj.getInt("startday");
        // Calendar.getInstance uses the default time zone, so the month and day below are read in
        // the server's zone.
        Calendar tempCal = Calendar.getInstance();
        if ("4".equals(periodType)) {
            // 累加器开始日期类型不为2时，累加结果的开始日期必须与累加器的开始日期一致
            if (!"2".equals(accObj.getString("startdatetype"))) {
                Date accStartDate = accObj.getDate("startdate");
                // Both dates are formatted to yyyy-MM-dd, so the time of day is ignored; when
                // startdatetype is "2" no date check runs at all for this period type.
                if (!SWCStringUtils.equals(SWCDateTimeUtils.format(startDate, "yyyy-MM-dd"), SWCDateTimeUtils.format(accStartDate, "yyyy-MM-dd"))) {
                    addErrorMessage(dataEntity, ResManager.loadKDString("“累加开始日期”请与累加器的“开始月/开始日/开始日期”保持一致。","AccResultSaveValidator_4", "swc-hsas-opplugin"));
                    return false;
                }
            }
        } else {
            // 周期类型为1或2时，开始月和开始日都需与累加器一致；其余周期类型只比较开始日
            if ("1".equals(periodType) || "2".equals(periodType)) {
                tempCal.setTime(startDate);
                // Calendar.MONTH counts from 0, hence the minus 1: with startmonth "4" and
                // startday 1 only the 1st of April of any year passes, since MONTH is 3 and
                // DAY_OF_MONTH is 1.
                int startMonth = Integer.parseInt(accObj.getString("startmonth")) - 1;
                if (tempCal.get(Calendar.MONTH) != startMonth || tempCal.get(Calendar.DAY_OF_MONTH) != startDay) {
                    addErrorMessage(dataEntity, ResManager.loadKDString("“累加开始日期”请与累加器的“开始月/开始日/开始日期”保持一致。","AccResultSaveValidator_4", "swc-hsas-opplugin"));
                    return false;
                }
            } else {
                tempCal.setTime(startDate);
                // Only the day is compared here, so with startday 15 the 15th of any month in any
                // year passes.
                if (tempCal.get(Calendar.DAY_OF_MONTH) != startDay) {
                    addErrorMessage(dataEntity, ResManager.loadKDString("“累加开始日期”请与累加器的“开始月/开始日/开始日期”保持一致。","AccResultSaveValidator_4", "swc-hsas-opplugin"));
                    return false;
                }
            }
        }

        // Reaching here means every rule passed, and the caller then adds the record's ids to the
        // duplicate lookup lists.
        return true;
    }
}
