/*
 * Blocks deletion of accumulation result records that already have accumulation detail rows, then
 * runs a person-level mutex check on the records that remain. validate loads the detail lists for
 * all records in one batch and rejects any record whose list is not empty. Records that pass are
 * indexed by global person id, together with their employee and salary file ids.
 * checkAndAddSalaryCalMutexData then hands that index to AccCalMutexUtils and attaches any message
 * returned for a record's global person.
 */
package kd.swc.hsas.opplugin.validator.accresult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.swc.hsas.business.accumulator.AccCalMutexUtils;
import kd.swc.hsas.business.accumulator.AccResultCheckService;
import kd.swc.hsbp.common.util.SWCListUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.opplugin.validator.SWCDataBaseValidator;

public class AccResultDeleteValidator extends SWCDataBaseValidator {
    public void validate() {
        super.validate();
        // Ids are gathered first so that the details for every record are loaded with one service
        // call instead of one call per entity.
        Set<Long> accResultIdSet = new HashSet<>(16);
        for (ExtendedDataEntity entity : dataEntities) {
            accResultIdSet.add(entity.getDataEntity().getLong("id"));
        }

        AccResultCheckService checkService = new AccResultCheckService();
        Map<Long, List<DynamicObject>> accDetailMap = checkService.getAccDetailMapByAccResultId(accResultIdSet);

        Map<Long, Map<String,Long>> personIndexMap = new HashMap<>(16);
        Map<String,Long> tempMap = null;
        DynamicObject accResult = null;
        List<ExtendedDataEntity> succDataList = new ArrayList<>(10);
        List<DynamicObject> tempList = null;
        for (ExtendedDataEntity entity : dataEntities) {
            accResult = entity.getDataEntity();
            tempList = accDetailMap.get(accResult.getLong("id"));
            // A missing list and an empty list both mean no details exist, so the record stays
            // eligible for deletion.
            if (SWCListUtils.isEmpty(tempList)) {
                tempMap = new HashMap<>(2);
                tempMap.put("employee", accResult.getLong("employee.id"));
                tempMap.put("salaryfile", accResult.getLong("salaryfile.id"));
                // The map is keyed by global person id, so when two records share a global person
                // only the last one's employee and salary file ids are kept, while both records
                // stay in succDataList.
                personIndexMap.put(accResult.getLong("globalperson"), tempMap);
                succDataList.add(entity);
            }else {
                addErrorMessage(entity, ResManager.loadKDString("当前累加结果数据中已存在通过薪资核算生成的累加明细结果，无法删除。",
                        "AccResultDeleteValidator_0", "swc-hsas-opplugin"));
            }
        }
        // If every record was rejected there are no persons to lock, so the mutex utilities are
        // never called.
        if (succDataList.size() == 0) {
            return;
        }

        checkAndAddSalaryCalMutexData(personIndexMap, succDataList);

    }

    private void checkAndAddSalaryCalMutexData(Map<Long,Map<String,Long>> personIndexMap,List<ExtendedDataEntity> succDataList){
        //批量校验是否薪资正在核算，并发度控制
        Map<Long,String> errorDataMap = new HashMap<>(personIndexMap.size());
        // The same errorDataMap goes to both utility calls and is read afterwards by each record's
        // globalperson value; a non-empty message there rejects that record.
        AccCalMutexUtils.checkPersonHrIsCalingAndAddMutexData(personIndexMap,errorDataMap);

        //批量加入薪资核算人员互斥数据
        AccCalMutexUtils.addSalaryCalMutexData(personIndexMap,errorDataMap,"3");

        if(errorDataMap.size() == 0){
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
}
