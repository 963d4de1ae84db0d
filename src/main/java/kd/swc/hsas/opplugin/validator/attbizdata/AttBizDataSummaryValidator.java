/*
 * Validates summary-type attendance business data rows on save and submit, logging the batch size
 * and how long the checks take. saveValidator gathers the employee-position relation ids, business
 * item ids and start and end dates of all rows, so stored summary records can be fetched in one
 * call. Imports check that each row's business item exists, then check for overlaps. Non-list new
 * entries only check for overlaps. checkOverlap builds a key from employee, item and both dates,
 * then checks it against the stored records and against the keys already seen in the batch; the
 * caller-owned set carries those keys from row to row.
 */
package kd.swc.hsas.opplugin.validator.attbizdata;

import java.text.MessageFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.swc.hsas.business.attbizdata.AttBizDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.opplugin.validator.SWCDataBaseValidator;

/**
 * @Description 考勤业务数据(汇总类)校验
 **/
public class AttBizDataSummaryValidator extends SWCDataBaseValidator {
    private static final Log log = LogFactory.getLog(AttBizDataSummaryValidator.class);
    private final static Pattern NUMBER_PATTERN = Pattern.compile("-?\\d+(\\.\\d+)?");
    /**
     * Item type code passed to queryAttBizItem, so on import only items of this type count as
     * existing.
     */
    private static final String ATTITEMTYPE_SUMMARY = "1";

    @Override
    public void validate() {
        // Starts the timer for the whole validate call, so the final log also covers operate keys
        // that run no checks.
        long currentTime = System.currentTimeMillis();

        String operateKey = getOperateKey();
        ExtendedDataEntity[] dataEntities = getDataEntities();
        log.info("AttBizDataValidator batch size is:{}", dataEntities.length);
        // Only "save" and "submit" are validated. Any other operate key passes, and only the
        // timing logs are written.
        switch (operateKey) {
            case "save":
            case "submit":
                // Times saveValidator alone, separately from the total logged at the end.
                long startTime = System.currentTimeMillis();
                saveValidator(dataEntities);
                log.info("AttBizDataValidator saveValidator total use time:{}", System.currentTimeMillis() - startTime);
                break;
            default: 
                break;
        }

        log.info("AttBizDataValidator total use time:{}", System.currentTimeMillis() - currentTime);
    }

    private void saveValidator(ExtendedDataEntity[] dataEntities){
        // 查询必要的信息
        Set<Long> empPosOrgRelIdSet = new HashSet<>(dataEntities.length);
        Set<Long> attBizItemIdSet = new HashSet<>(dataEntities.length);
        Set<Date> attStartDateSet = new HashSet<>(dataEntities.length);
        Set<Date> attEndDateSet = new HashSet<>(dataEntities.length);
        for (ExtendedDataEntity dataEntity:dataEntities) {
            DynamicObject data = dataEntity.getDataEntity();
            // The four sets are independent, so together they cover more combinations than the
            // rows hold. Whether a row really matches a stored record is decided by its full key
            // in checkOverlap.
            empPosOrgRelIdSet.add(data.getLong("empposorgrel.id"));
            attBizItemIdSet.add(data.getLong("attbizitem.id"));
            attStartDateSet.add(data.getDate("attstartdate"));
            attEndDateSet.add(data.getDate("attenddate"));
        }

        Map<String, String> variables = this.getOption().getVariables();
        // 处理导入逻辑，校验业务数据项是否存在/员工在考勤期间内是否有业务数据
        if (variables.containsKey("importtype")){
            // The import path returns after its own checks, so the list-operation test below never
            // applies to imports.
            importValidator(empPosOrgRelIdSet, attBizItemIdSet, attStartDateSet, attEndDateSet, dataEntities);
            return;
        }

        // 处理新增逻辑，校验员工在考勤期间内是否有业务数据（判断是：新增且非列表新增）
        if (getOption().containsVariable("isListOp")
                && !Boolean.TRUE.toString().equals(getOption().getVariables().get("isListOp"))){
            // Stored records are read from the summary entity.
            SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_attbizdatasummary");
            Map<String, String> existAttBizDataInfoMap = AttBizDataServiceHelper.getExistAttBizDataInfo(helper,
                    empPosOrgRelIdSet, attBizItemIdSet, attStartDateSet, attEndDateSet);
            // Shared across the loop, so a repeated key in the same batch is caught on its second
            // row.
            Set<String> currentAttBizDataInfoSet = new HashSet<>(dataEntities.length);
            for (ExtendedDataEntity dataEntity:dataEntities) {
                checkOverlap(dataEntity, existAttBizDataInfoMap, currentAttBizDataInfoSet);
            }
        }
    }

    /**
     * 导入校验
     * @param empPosOrgRelIdSet
     * @param attBizItemIdSet
     * @param attStartDateSet
     * @param attEndDateSet
     * @param dataEntities
     */
    private void importValidator(Set<Long> empPosOrgRelIdSet, Set<Long> attBizItemIdSet, Set<Date> attStartDateSet,
                                  Set<Date> attEndDateSet, ExtendedDataEntity[] dataEntities) {
        // 判断业务数据项是否存在
        DynamicObjectCollection attBizItemColl = AttBizDataServiceHelper.queryAttBizItem(attBizItemIdSet, ATTITEMTYPE_SUMMARY,
                this.getCheckRightAppId("/UHMBBGZQ65X"));
        // Ids of the items returned by the type- and app-scoped query. A row whose item id is
        // missing here is rejected.
        Set<Long> queryResultAttBizItemIdSet = attBizItemColl.stream().map(obj -> obj.getLong("id")).collect(Collectors.toSet());


        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_attbizdatasummary");
        // Stored records are fetched for all rows, including rows that then fail the item check.
        Map<String, String> existAttBizDataInfoMap = AttBizDataServiceHelper.getExistAttBizDataInfo(helper,
                empPosOrgRelIdSet, attBizItemIdSet, attStartDateSet, attEndDateSet);
        Set<String> currentAttBizDataInfoSet = new HashSet<>(dataEntities.length);

        for (ExtendedDataEntity dataEntity:dataEntities) {
            DynamicObject data = dataEntity.getDataEntity();
            // 导入：若导入数据没有存在业务数据项，则当前行数据报错
            DynamicObject attBizItem = data.getDynamicObject("attbizitem");
            // Rows that fail the item check skip the overlap check. Their keys never enter the
            // batch set, so they cannot mark later rows as duplicates.
            if (checkAttBizItem(dataEntity, attBizItem, queryResultAttBizItemIdSet)){
                // 导入：若导入的某一行数据与系统中已存在的考勤业务数据存在重合（员工 & 业务项目 & 开始日期 & 结束日期 都相同）：业务数据识别号为空，则该行导入失败。
                // 1、不能覆盖已经存在的业务数据
                // 2、源文件中存在重复数据（员工 & 业务项目 & 开始日期 & 结束日期 都相同）,直接报错
                checkOverlap(dataEntity, existAttBizDataInfoMap, currentAttBizDataInfoSet);
            }
        }
    }

    /**
     * 检查业务数据项是否存在
     * @param attBizItem
     * @param queryResultAttBizItemIdSet
     * @return
     */
    private boolean checkAttBizItem(ExtendedDataEntity dataEntity, DynamicObject attBizItem, Set<Long> queryResultAttBizItemIdSet) {
        Long bizItemId = attBizItem.getLong("id");
        // Each missing item adds a fatal error to its own row only; the other rows are still
        // checked.
        if (!queryResultAttBizItemIdSet.contains(bizItemId)) {
            // “考勤业务项目。编码”字段验证：满足字段筛选条件
            String errorMsg = ResManager.loadKDString("必填项“考勤业务项目.编码”不存在或者不符合字段筛选条件,请调整。", "AttBizDataValidator_13", "swc-hsas-opplugin");
            addMessage(dataEntity, errorMsg, ErrorLevel.FatalError);
            return false;
        }
        return true;
    }

    /**
     * 考勤业务数据重叠校验
     * @param dataEntity
     * @param existAttBizDataInfoMap
     * @param currentAttBizDataInfoSet
     * @return
     */
    private boolean checkOverlap(ExtendedDataEntity dataEntity, Map<String, String> existAttBizDataInfoMap, Set<String> currentAttBizDataInfoSet) {
        DynamicObject data = dataEntity.getDataEntity();
        boolean checkResult = true;
        String attBizDataKey = AttBizDataServiceHelper.getAttBizDataKey(data.getDate("attstartdate"), data.getDate("attenddate"),
                data.getLong("empposorgrel.id"), data.getLong("attbizitem.id"));
        // A key found among stored records fails only when the row has no identify number. A row
        // that has one passes and is not added to the batch set, so two such rows with the same
        // key are not reported as batch duplicates.
        if (existAttBizDataInfoMap.containsKey(attBizDataKey)) {
            // 导入：若导入的某一行数据与系统中已存在的考勤业务数据存在重合（员工 & 业务项目 & 开始日期 & 结束日期 都相同）：业务数据识别号为空，则该行导入失败。
            String identifynumber = data.getString("identifynumber");
            if (SWCStringUtils.isEmpty(identifynumber)) {
                String errorMsg = ResManager.loadKDString("已存在相同考勤数据，请删除/废弃后再新增，业务数据识别号：{0}。", "AttBizDataValidator_20", "swc-hsas-opplugin");
                // {0} is filled with the value the stored-record map holds for this key.
                errorMsg = MessageFormat.format(errorMsg, existAttBizDataInfoMap.get(attBizDataKey));
                addMessage(dataEntity, errorMsg, ErrorLevel.FatalError);
                checkResult = false;
            }
        } else {
            // 源文件中存在重复数据（员工 & 业务项目 & 开始日期 & 结束日期 都相同）,直接报错
            if (currentAttBizDataInfoSet.contains(attBizDataKey)) {
                String errorMsg = ResManager.loadKDString("源文件中存在数据重复，请检查。", "AttBizDataValidator_21", "swc-hsas-opplugin");
                addMessage(dataEntity,errorMsg, ErrorLevel.FatalError);
                checkResult = false;
            } else {
                currentAttBizDataInfoSet.add(attBizDataKey);
            }
        }
        // True when no error was added for this row.
        return checkResult;
    }

}
