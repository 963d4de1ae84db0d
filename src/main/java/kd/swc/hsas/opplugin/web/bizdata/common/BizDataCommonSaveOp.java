/*
 * Prepares salary and benefit item data for saving, then checks for retro events. Before the save
 * transaction, and only for the "save" key, it fills in missing codes, unique codes and status,
 * normalises datavalue by data type and precision, and rewrites start and end dates through the
 * yyyy-MM-dd pattern. It also copies the employee, assignment and admin org ids from the linked
 * empposorgrel record. After the transaction the operateType option picks the retro check: batch
 * edits of recurring start or end dates use the serialized old dates, and every other save uses
 * the general save check.
 */
package kd.swc.hsas.opplugin.web.bizdata.common;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.ParseException;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.swc.hsas.business.bizdata.service.BizDataModifyRecHelper;
import kd.swc.hsas.business.bizdata.service.BizDataNewServiceHelper;
import kd.swc.hsas.common.utils.BizDataUniqueCodeUtils;
import kd.swc.hsas.opplugin.validator.bizdata.BizDataCommonSaveValidator;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.enums.BizDataNewStatusEnum;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCMServiceUtils;
import kd.swc.hsbp.common.util.SWCObjectUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.opplugin.web.SWCDataBaseOp;

import org.apache.commons.lang.exception.ExceptionUtils;

/**
 * 薪酬福利项目数据_保存OP
 */
public final class BizDataCommonSaveOp extends SWCDataBaseOp {

    private static final Log LOGGER = LogFactory.getLog(BizDataCommonSaveOp.class);

    /**
     * Prefix passed to the hsbs code service when it generates identifynumber values.
     */
    private static final String CODE_PRE_FIX = "HSAS";

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs event) {
        // The bizitem and currency subkeys feed the precision handling, and empposorgrel,
        // employee, assignment and adminorg are the fields buildEmpPosOrgRel reads and fills.
        event.getFieldKeys().add("bizitem");
        event.getFieldKeys().add("bizitem.isminvalnull");
        event.getFieldKeys().add("bizitem.ismaxvalnull");
        event.getFieldKeys().add("bizitem.ctrlstrategy");
        event.getFieldKeys().add("bizitem.isextprop");
        event.getFieldKeys().add("bizitem.listenoptype");
        event.getFieldKeys().add("bizitem.consumetasktype");
        event.getFieldKeys().add("bizitem.bizitempropentry.bizitemprop");
        event.getFieldKeys().add("calperiodtype");
        event.getFieldKeys().add("calperiod");
        event.getFieldKeys().add("startdate");
        event.getFieldKeys().add("enddate");
        event.getFieldKeys().add("datavalue");
        event.getFieldKeys().add("datasources");
        event.getFieldKeys().add("decimalvalue");
        event.getFieldKeys().add("datevalue");
        event.getFieldKeys().add("currency");
        event.getFieldKeys().add("currency.amtprecision");
        event.getFieldKeys().add("status");
        event.getFieldKeys().add("identifynumber");
        //构建人员关系数据时用到
        event.getFieldKeys().add("empposorgrel");
        event.getFieldKeys().add("employee");
        event.getFieldKeys().add("assignment");
        event.getFieldKeys().add("adminorg");
        event.getFieldKeys().add("payrollgroup.id");
        
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs event) {
        long startTime = System.currentTimeMillis();
        event.addValidator(new BizDataCommonSaveValidator());
        LOGGER.info("BizDataCommonSaveOp.onAddValidators use:{}", (System.currentTimeMillis() - startTime));
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs event) {
        String operationKey = event.getOperationKey();
        // saveEvent runs first so that codes and a default status exist before the value, date and
        // relation steps adjust the same entities; other operation keys skip all of this.
        if ("save".equals(operationKey)) {
            long startTime = System.currentTimeMillis();
            // 生成业务数据编码、唯一码及默认状态
            saveEvent(event);
            DynamicObject[] dataEntities = event.getDataEntities();
            doSaveBizData(dataEntities);
            formateDate(dataEntities);
            buildEmpPosOrgRel(dataEntities);
            LOGGER.info("BizDataCommonSaveOp.beforeExecuteOperationTransaction use:{}",
                    System.currentTimeMillis() - startTime);
        }
    }

    /**
     * 保存补全人员关系数据 employee、assignment、adminorg
     * 
     * @param dataEntities:业务数据（nonrecurbizdata、recurbizdata）
     */
    private void buildEmpPosOrgRel(DynamicObject[] dataEntities) {
        long startTime = System.currentTimeMillis();

        // Ids are collected into a set, so each relation is queried once even when many entities
        // share it; the set is empty only when there are no entities.
        Set<Long> empPosOrgRelIds = Arrays.stream(dataEntities).map(data -> data.getLong("empposorgrel.id"))
                .collect(Collectors.toSet());
        if(empPosOrgRelIds == null || empPosOrgRelIds.size() == 0) {
            return;
        }
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsbs_empposorgrel");
        QFilter filter = new QFilter("id", "in", empPosOrgRelIds);
        // Only the four id columns are read. Because the filter is on id, the keys are distinct
        // and toMap meets no duplicates.
        DynamicObjectCollection empPosOrgRelColl = helper.queryOriginalCollection("id,employee.id,assignment.id,adminorg.id", new QFilter[] {filter});
        if(empPosOrgRelColl == null || empPosOrgRelColl.size() == 0) {
            return;
        }
        Map<Long, DynamicObject> empPosOrgRelMap = empPosOrgRelColl.stream().collect(Collectors.toMap(data -> data.getLong("id"), data -> data));
        
        // Entities whose relation was not found are left untouched, and an id of 0 on the relation
        // never overwrites the entity's value. For example, a relation with employee 100 and
        // assignment 0 sets only employee_id.
        for (DynamicObject data : dataEntities) {
            Long empPosOrgRelId = data.getLong("empposorgrel.id");
            DynamicObject queryEmpPosOrgRel = empPosOrgRelMap.get(empPosOrgRelId);
            if (SWCObjectUtils.isEmpty(queryEmpPosOrgRel)) {
                continue;
            }
            
            long employeeId = queryEmpPosOrgRel.getLong("employee.id");
            if (employeeId != 0L) {
                data.set("employee_id", employeeId);
            }
            
            long assignmentId = queryEmpPosOrgRel.getLong("assignment.id");
            if (assignmentId != 0L) {
                data.set("assignment_id", assignmentId);
            }
            
            long adminOrgId = queryEmpPosOrgRel.getLong("adminorg.id");
            if (adminOrgId != 0L) {
                data.set("adminorg_id", adminOrgId);
            }
        }

        LOGGER.info("BizDataCommonSaveOp.buildEmpPosOrgRel use:{}", System.currentTimeMillis() - startTime);
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs args) {
        // 检查是否需要补发、补扣事件，有则写入新的业务事件表
        long startTime = System.currentTimeMillis();
        DynamicObject[] dataEntities = args.getDataEntities();
        if (dataEntities == null || dataEntities.length == 0) {
            return;
        }
        // These three operateType values mark a batch edit of recurring effective dates. They take
        // the special path only when oldBsedBsledMap is also present; it is a base64-serialized
        // map from entity id to the old dates.
        List<String> updateBsedBsledOpList = Arrays.asList("updatebsed", "updatebsled", "updatebsedbsled");
        String operateType = getOption().getVariableValue("operateType", null);
        String oldBsedBsledMap = getOption().getVariableValue("oldBsedBsledMap", null);
        if (updateBsedBsledOpList.contains(operateType) && SWCStringUtils.isNotEmpty(oldBsedBsledMap)) {
            // The map is deserialized once and shared by both checks; getValidDyList filters the
            // entities with "4" before the start-date check and with "2" before the end-date
            // check.
            Map<Long, Map<String, Date>> oldBsedBsledDataMap = (Map<Long, Map<String, Date>>) SerializationUtils.deSerializeFromBase64(oldBsedBsledMap);
            //重复生效开始日期修改
            if (SWCStringUtils.equals("updatebsed", operateType)) {
                // updatebsed：生效起始
                List<DynamicObject> validDyList = BizDataModifyRecHelper.getValidDyList(dataEntities, "4");
                BizDataModifyRecHelper.checkAndCreateRetroEventByRecurUpdateBsed(validDyList, oldBsedBsledDataMap);
            }
            //重复生效结束日期修改 
            else if (SWCStringUtils.equals("updatebsled", operateType)) {
                // updatebsled：生效结束
                List<DynamicObject> validDyList = BizDataModifyRecHelper.getValidDyList(dataEntities, "2");
                BizDataModifyRecHelper.checkAndCreateRetroEventByRecurUpdateBsled(validDyList, oldBsedBsledDataMap);
            }
            //重复生效批量同时修改生效起始和生效截止
            else if (SWCStringUtils.equals("updatebsedbsled", operateType)) {
                // updatebsedbsled：生效起始和结束
                List<DynamicObject> validDyList = BizDataModifyRecHelper.getValidDyList(dataEntities, "4");
                BizDataModifyRecHelper.checkAndCreateRetroEventByRecurUpdateBsed(validDyList, oldBsedBsledDataMap);

                validDyList = BizDataModifyRecHelper.getValidDyList(dataEntities, "2");
                BizDataModifyRecHelper.checkAndCreateRetroEventByRecurUpdateBsled(validDyList, oldBsedBsledDataMap);
            }
        } else {
            // Any other save, including a date edit that arrives without an old-date map, goes
            // through the general retro check with argument "1".
            BizDataNewServiceHelper.checkAndCreateRetroEventForSaveBizData(dataEntities, "1");
        }
        LOGGER.info("BizDataCommonSaveOp.endOperationTransaction use:{}",
                System.currentTimeMillis() - startTime);
    }

    /**
     * 保存时格式化时间，不因为时间格式影响业务数据业务流程
     * 
     * @param dynamicObjects
     */
    private void formateDate(DynamicObject[] dynamicObjects) {
        // Each non-null start and end date is replaced by its yyyy-MM-dd form, and null dates stay
        // null. A ParseException aborts the whole save with a KDBizException that carries the full
        // stack trace.
        for (DynamicObject dynamicObject : dynamicObjects) {
            Date startDate = dynamicObject.getDate("startdate");
            if(startDate != null) {
                try {
                    startDate = SWCDateTimeUtils.formatDateToDate(startDate,"yyyy-MM-dd");
                } catch (ParseException e) {
                    LOGGER.info("NonrecurbizDataSaveOp startDate formate error!");
                    throw new KDBizException(ExceptionUtils.getFullStackTrace(e));
                }
                dynamicObject.set("startdate", startDate);
            }
            Date endDate = dynamicObject.getDate("enddate");
            if(endDate != null) {
                try {
                    endDate = SWCDateTimeUtils.formatDateToDate(endDate,"yyyy-MM-dd");
                } catch (ParseException e) {
                    LOGGER.info("RecurbizDataSaveOp endDate formate error!");
                    throw new KDBizException(ExceptionUtils.getFullStackTrace(e));
                }
                dynamicObject.set("enddate", endDate);
            }
        }
    }

    /**
     * 保存薪酬福利项目数据
     * 
     * @param dataEntities:界面传进来的dataEntity
     */
    private void doSaveBizData(DynamicObject[] dataEntities) {
        long startTime = System.currentTimeMillis();
        // A datasources value that is empty or already "1" is set to "1"; any other source value
        // is kept as given.
        for (DynamicObject data : dataEntities) {
            DynamicObject bizItem = data.getDynamicObject("bizitem");
            // 数据来源为空时默认置为1
            if ("1".equals(data.getString("datasources"))
                    || SWCStringUtils.isEmpty(data.getString("datasources"))) {
                data.set("datasources", "1");
            }

            // isImport and isListOp are read from the options inside the loop but are the same for
            // every entity; an option that is absent stays null.
            String isImport = null;
            Map<String, String> variables = getOption().getVariables();
            if (getOption().containsVariable("isImport")) {
                isImport = variables.get("isImport");
            }
            String isListOp = null;
            if (getOption().containsVariable("isListOp")) {
                isListOp = variables.get("isListOp");
            }
            setSaveData(data, bizItem, isImport, isListOp);
        }
        LOGGER.info("BizDataCommonSaveOp.doSaveBizData use:{}", (System.currentTimeMillis() - startTime));
    }

    // 按数据类型设置datavalue
    private void setSaveData(DynamicObject data, DynamicObject bizItem, String isImport, String isListOp) {
        String value = null;
        long dataTypeId = bizItem.getLong("datatype.id");
        // This branch runs unless both isImport and isListOp are present and equal to "false". It
        // only rescales an existing decimal or amount datavalue, then returns and leaves other
        // types as they are. Scale is 10 unless the bizitem has a scalelimit, and amounts always
        // use currency.amtprecision. For example, a decimal "3.14159" with scalelimit 2 becomes
        // "3.14", and an amount "12.345" with precision 2 becomes "12.35" under HALF_UP.
        if (isImport == null || !StringUtils.equals(isImport, Boolean.FALSE.toString()) || isListOp == null
                || !StringUtils.equals(isListOp, Boolean.FALSE.toString())) {
            // 导入或列表操作时，仅按精度处理小数、金额型的datavalue
            if (dataTypeId == 1010L || dataTypeId == 1020L) {// 小数、金额型
                BigDecimal decimalValue = new BigDecimal(data.getString("datavalue"));
                Object scalelimit = bizItem.get("scalelimit");
                int scale = 10;
                if (!SWCObjectUtils.isEmpty(scalelimit)) {
                    scale = Integer.parseInt(String.valueOf(scalelimit));
                }
                if (dataTypeId == 1020L) {// 金额型
                    scale = data.getInt("currency.amtprecision");
                }
                data.set("datavalue", decimalValue.setScale(scale, RoundingMode.HALF_UP).toPlainString());
            }
            return;
        }

        // When both options are "false", datavalue is rebuilt from the typed field. Text keeps
        // datavalue, and dates format datevalue as yyyy-MM-dd. Decimals and amounts take
        // decimalvalue with the same scale rule, so decimalvalue 1.5 with no scalelimit becomes
        // "1.5000000000". Any other type id leaves value null, and null is what gets stored.
        if (dataTypeId == 1030L) {// 字符型
            value = data.getString("datavalue");

        } else if (dataTypeId == 1050L) {// 日期类型
            Date date = data.getDate("datevalue");
            value = SWCDateTimeUtils.format(date, "yyyy-MM-dd");

        } else if (dataTypeId == 1010L || dataTypeId == 1020L) {// 小数、金额型
            value = data.getBigDecimal("decimalvalue").toPlainString();
            Object scalelimit = bizItem.get("scalelimit");
            if (dataTypeId == 1020L) {// 金额型
                scalelimit = data.getInt("currency.amtprecision");
            }
            int scale = 10;
            if (!SWCObjectUtils.isEmpty(scalelimit)) {
                scale = Integer.parseInt(String.valueOf(scalelimit));
            }
            value = new BigDecimal(value).setScale(scale, RoundingMode.HALF_UP).toPlainString();
        }
        data.set("datavalue", value);
    }

    private static void saveEvent(BeforeOperationArgs event) {
        long startTime = System.currentTimeMillis();
        DynamicObject[] dataEntities = event.getDataEntities();
        // An empty batch makes no code request.
        if (dataEntities.length <= 0) {
            return;
        }
        LOGGER.info("BizDataTplSaveOp getBizDataCodes size:{}", dataEntities.length);
        // One code is requested per entity and consumed by array index, so an entity that already
        // has an identifynumber keeps it and its code goes unused.
        List<String> bizDataCodeList = (List<String>) SWCMServiceUtils.invokeSWCService("hsbs", "IHSBSBizDataCodeService",
                "getBizDataCodes", new Object[] {CODE_PRE_FIX, dataEntities.length});
        String identifynumber;
        for (int index = 0; index < dataEntities.length; index++) {
            DynamicObject dataEntity = dataEntities[index];

            identifynumber = dataEntity.getString("identifynumber");
            if (SWCStringUtils.isEmpty(identifynumber)) {
                identifynumber = bizDataCodeList.get(index);
                dataEntity.set("identifynumber", identifynumber);
            }

            // 如果薪酬福利项目数据唯一码为空，则生成唯一码
            long bizItemId = dataEntity.getLong("bizitem.id");
            String bizuniquecode = dataEntity.getString("bizuniquecode");
            if (bizItemId != 0 && SWCStringUtils.isEmpty(bizuniquecode)) {
                dataEntity.set("bizuniquecode", BizDataUniqueCodeUtils.getBizDataUniqueCode(identifynumber, bizItemId));
            }

            // A blank status defaults to the available code; an existing status is kept.
            String status = dataEntity.getString("status");
            if (SWCStringUtils.isEmpty(status)) {
                dataEntity.set("status", BizDataNewStatusEnum.AVAILABLE.getCode());
            }

        }
        LOGGER.info("BizDataTplSaveOp.getBizDataCodes use time:{}",System.currentTimeMillis() - startTime);
    }
}
