/*
 * Checks attendance business data records before the platform's save, submit and unaudit
 * operations, and reports every problem as a fatal message on the row at fault instead of
 * throwing. validate dispatches on the operation key. Save and submit go to saveValidator, which
 * sends import batches to importValidator and form edits to checkSavaValue; unaudit goes to
 * checkUnAuditData. Both save paths share the value checks, which branch on the item's data type
 * id and return false after adding their message, so the caller skips the rest of that row. Import
 * rows hold the raw value as text, so the import path first resolves employees and employment
 * records in bulk, then parses the text and reuses the same range, length, date and currency
 * checks.
 */
package kd.swc.hsas.opplugin.validator.attbizdata;

import java.math.BigDecimal;
import java.text.MessageFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.swc.hsas.business.attbizdata.AttBizDataListHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCObjectUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.opplugin.validator.SWCDataBaseValidator;

/**
 * 考勤数据校验器
 */
public class AttBizDataValidator extends SWCDataBaseValidator {
    /**
     * Used here only for batch-size and timing lines; it holds no validation state.
     */
    private static final Log log = LogFactory.getLog(AttBizDataValidator.class);

    /**
     * 数字校验, 正负数[0-9], 小数点后要有1个以上数字
     */
    private static final Pattern NUMBER_PATTERN = Pattern.compile("-?\\d+(\\.\\d+)?");

    /**
     * save/submit: 校验value为空, 校验不能超过最大值/最小值，校验日期不能超过最大值/最小值
     * <br> unAudit: 判断数据来源, 判断使用次数, 判断单据状态
     */
    @Override
    public void validate() {
        // Times the whole call. Operation keys other than the three handled fall through the
        // default branch, so they add no messages and only log.
        long beginTime = System.currentTimeMillis();
        String operationKey = this.getOperateKey();
        ExtendedDataEntity[] dataEntitys = this.getDataEntities();
        log.info("AttBizDataValidator batch size is:{}", dataEntitys.length);
        switch (operationKey) {
            case "save":
            case "submit":
                long saveBeginTime = System.currentTimeMillis();
                this.saveValidator(dataEntitys);
                log.info("AttBizDataValidator saveValidator total use time:{}", (System.currentTimeMillis() - saveBeginTime));
                break;

            case "unaudit":
                this.checkUnAuditData(dataEntitys);
                break;

            default:
                break;

        }
        log.info("AttBizDataValidator total use time:{}", (System.currentTimeMillis() - beginTime));
    }

    private void saveValidator(ExtendedDataEntity[] dataEntities) {
        Map<String, String> map = this.getOption().getVariables();
        // An importtype variable marks an import batch. It takes its own path and never reaches
        // the form checks below.
        if (map.containsKey("importtype")) {
            this.importValidator(dataEntities);
            return;
        }
        // Form rows are checked only when the isListOp variable is present and not "true". With no
        // such variable, or with "true", this method adds no messages.
        if (this.getOption().containsVariable("isListOp")) {
            if (Boolean.TRUE.toString().equals(this.getOption().getVariables().get("isListOp"))) {
                return;
            }
            for (ExtendedDataEntity dataEntity : dataEntities) {
                DynamicObject newObj = dataEntity.getDataEntity();
                String personName = newObj.getString("empposorgrel.employee.name");
                String attBizItemName = newObj.getString("attbizitem.name");
                // 校验值
                if (this.checkSavaValue(dataEntity, newObj, personName, attBizItemName)) {
                    // The date-order check runs only after the value passes, so each row gets at
                    // most one message from this pair.
                    this.checkAttDate(dataEntity, personName, attBizItemName);
                }
            }
        }
    }

    /**
     * Returns true when the row has no item or the item's type id is none of the four handled, so
     * such rows pass unchecked. Each branch stops at its first failed check.
     */
    private boolean checkSavaValue(ExtendedDataEntity dataEntity, DynamicObject newObj, String personName, String attBizItemName) {
        DynamicObject attBizItem = newObj.getDynamicObject("attbizitem");
        if (SWCObjectUtils.isEmpty(attBizItem)) {
            return true;
        }
        long attBizDataType = attBizItem.getLong("datatype.id");
        // 文本字段
        if (attBizDataType == 1030L) {
            String textValue = newObj.getString("inputtextvalue");
            if (!this.checkTextValue(dataEntity, textValue, personName, attBizItem)) {
                return false;
            }
        } else if (attBizDataType == 1010L) {
            // 整数字段
            BigDecimal bigDecimal = newObj.getBigDecimal("inputdecimalvalue");
            if (!this.checkMaxValAndMinVal(dataEntity, personName, attBizItem, attBizItemName, bigDecimal)) {
                return false;
            }
        } else if (attBizDataType == 1050L) {
            // 日期字段
            Date inputDateValue = newObj.getDate("inputdatevalue");
            if (!this.checkDateValue(dataEntity, personName, attBizItem, inputDateValue)) {
                return false;
            }

        } else if (attBizDataType == 1020L) {
            // 金额
            BigDecimal bigDecimal = newObj.getBigDecimal("inputdecimalvalue");
            // The range check comes first, so a value outside the item's bounds is reported even
            // when the currency is also missing, and the currency message is then not added.
            if (!this.checkMaxValAndMinVal(dataEntity, personName, attBizItem, attBizItemName, bigDecimal)) {
                return false;
            }
            if (!this.checkCurrency(dataEntity, personName, newObj, attBizItem, attBizItemName)) {
                return false;
            }
        }
        return true;
    }

    /**
     * A missing currency fails at once. The item's currency entries are keyed by the id of their
     * base data, which turns the membership test into a map lookup. When the item lists no
     * currencies, any chosen currency is accepted, because the match test runs only on a non-empty
     * list.
     */
    private boolean checkCurrency(ExtendedDataEntity dataEntity, String personName, DynamicObject newObj, DynamicObject attBizItem, String attBizItemName) {
        DynamicObject currency = newObj.getDynamicObject("currency");
        if (currency == null) {
            String errorMessageTmp = ResManager.loadKDString("{0}的“{1}”数据类型为金额，必须填写“币种.货币代码”。", "AttBizDataValidator_24", "swc-hsas-opplugin");
            errorMessageTmp = MessageFormat.format(errorMessageTmp, personName, attBizItemName);
            this.addMessage(dataEntity, errorMessageTmp, ErrorLevel.FatalError);
            return false;
        }
        DynamicObjectCollection currConfigArr = attBizItem.getDynamicObjectCollection("currency");
        Map<Long, DynamicObject> currConfigMap = new HashMap<>(currConfigArr.size());
        for (DynamicObject currConfig : currConfigArr) {
            currConfigMap.put(currConfig.getDynamicObject("fbasedataid").getLong("id"), currConfig);
        }
        if (currConfigArr.size() > 0) {
            boolean isMatch = currConfigMap.containsKey(currency.getLong("id"));
            if (!isMatch) {
                String errorMessageTmp = ResManager.loadKDString("操作失败：{0}的“{1}”币种必须在可输入币种中进行选择。", "AttBizDataValidator_25", "swc-hsas-opplugin");
                errorMessageTmp = MessageFormat.format(errorMessageTmp, personName, attBizItemName);
                this.addMessage(dataEntity, errorMessageTmp, ErrorLevel.FatalError);
                return false;
            }
        }
        return true;
    }

    private boolean checkAmountAccuracy(ExtendedDataEntity dataEntity, String personName, DynamicObject newObj, BigDecimal bigDecimal) {
        DynamicObject currency = newObj.getDynamicObject("currency");
        // The currency is read without a null check, so callers must run checkCurrency first;
        // checkImportValue does.
        int amtprecision = currency.getInt("amtprecision");
        // Compares the value's scale with the currency's amtprecision. For example, "12.345" has
        // scale 3 and fails when amtprecision is 2.
        int scale = bigDecimal.scale();
        if (scale > amtprecision) {
            String errorMessageTmp = ResManager.loadKDString("{0}：值需在数据精度要求“{1}位小数”内。", "AttBizDataValidator_2", "swc-hsas-opplugin");
            errorMessageTmp = MessageFormat.format(errorMessageTmp, personName, amtprecision);
            this.addMessage(dataEntity, errorMessageTmp, ErrorLevel.FatalError);
            return false;
        }
        return true;
    }

    private boolean checkMaxValAndMinVal(ExtendedDataEntity dataEntity, String personName, DynamicObject attBizItem, String attBizItemName, BigDecimal bigDecimal) {
        BigDecimal minvalue = attBizItem.getBigDecimal("minvalue");
        BigDecimal maxvalue = attBizItem.getBigDecimal("maxvalue");
        Boolean isminvalnull = attBizItem.getBoolean("isminvalnull");
        boolean ismaxvalnull = attBizItem.getBoolean("ismaxvalnull");
        // A null value means the decimal field could not hold the input, so the digit-limit
        // message is reported instead of a range message.
        if (bigDecimal == null) {
            String errorMessageTmp = ResManager.loadKDString("字段“值”的值格式不正确，要求整数部分须小于等于13位，小数部分须小于等于10位。", "AttBizDataValidator_22", "swc-hsas-opplugin");
            this.addMessage(dataEntity, errorMessageTmp, ErrorLevel.FatalError);
            return false;
        }
        String errorMsg = ResManager.loadKDString("{0}：“{1}”的值需在考勤业务项目的最大最小值范围内。", "AttBizDataValidator_3", "swc-hsas-opplugin");
        boolean isOk;
        // The two flags pick which bound applies and which message is shown; when both bounds are
        // open, the value always passes. Bounds are inclusive. With minvalue 0 and maxvalue 8, 8
        // passes, but 9 fails because maxvalue.compareTo(9) is -1.
        if (isminvalnull && ismaxvalnull) {
            isOk = true;
        } else if (isminvalnull) {
            // 没有定义下限，那么只要小于上限就好
            isOk = maxvalue.compareTo(bigDecimal) >= 0;
            errorMsg = ResManager.loadKDString("{0}：“{1}”的值需≤考勤业务项目的最大值。", "AttBizDataValidator_4", "swc-hsas-opplugin");
        } else if (ismaxvalnull) {
            // 没有定义上限，那么只要大于下限就好
            isOk = minvalue.compareTo(bigDecimal) <= 0;
            errorMsg = ResManager.loadKDString("{0}：“{1}”的值需≥考勤业务项目的最小值。", "AttBizDataValidator_5", "swc-hsas-opplugin");
        } else {
            isOk = minvalue.compareTo(bigDecimal) <= 0 && maxvalue.compareTo(bigDecimal) >= 0;
        }
        if (!isOk) {
            errorMsg = MessageFormat.format(errorMsg, personName, attBizItemName);
            this.addMessage(dataEntity, errorMsg, ErrorLevel.FatalError);
            return false;
        }
        return true;
    }

    private boolean checkDecimalAccuracy(ExtendedDataEntity dataEntity, String personName, DynamicObject attBizItem, BigDecimal bigDecimal) {
        int scalelimit = attBizItem.getInt("scalelimit");
        // scale() counts the digits after the point as written, trailing zeros included. With
        // scalelimit 1, the text "1.50" parses to scale 2 and fails.
        int scale = bigDecimal.scale();
        if (scale > scalelimit) {
            String errorMessageTmp = ResManager.loadKDString("{0}：值需在数据精度要求“{1}位小数”内。", "AttBizDataValidator_6", "swc-hsas-opplugin");
            errorMessageTmp = MessageFormat.format(errorMessageTmp, personName, scalelimit);
            this.addMessage(dataEntity, errorMessageTmp, ErrorLevel.FatalError);
            return false;
        }
        return true;
    }

    private boolean checkDateValue(ExtendedDataEntity dataEntity, String personName, DynamicObject attBizItem, Date inputDateValue) {
        // The item name is read from the item here rather than passed in by the caller.
        String attBizItemName = attBizItem.getString("name");
        Date earliestDate = attBizItem.getDate("earliestdate");
        Date lastDate = attBizItem.getDate("lastdate");
        String errorMsg = ResManager.loadKDString("{0}：“{1}”的值需在考勤业务项目的日期范围内。", "AttBizDataValidator_7", "swc-hsas-opplugin");
        boolean isOk;
        // A null date is an open bound, as in checkMaxValAndMinVal. Both bounds are inclusive
        // because the tests use !before and !after, so a value equal to either bound passes. The
        // comparison covers the full millisecond time the Date holds.
        if (earliestDate == null && lastDate == null) {
            isOk = true;
        } else if (earliestDate == null) {
            isOk = !lastDate.before(inputDateValue);
            errorMsg = ResManager.loadKDString("{0}：“{1}”的值需≤最晚日期。", "AttBizDataValidator_8", "swc-hsas-opplugin");
        } else if (lastDate == null) {
            isOk = !earliestDate.after(inputDateValue);
            errorMsg = ResManager.loadKDString("{0}：“{1}”的值需≥最早日期。", "AttBizDataValidator_9", "swc-hsas-opplugin");
        } else {
            isOk = !lastDate.before(inputDateValue) && !earliestDate.after(inputDateValue);
        }
        if (!isOk) {
            errorMsg = MessageFormat.format(errorMsg, personName, attBizItemName);
            this.addMessage(dataEntity, errorMsg, ErrorLevel.FatalError);
            return false;
        }
        return true;
    }

    private boolean checkTextValue(ExtendedDataEntity dataEntity, String textValue, String personName, DynamicObject attBizItem) {
        int dataLength = attBizItem.getInt("datalength");
        // Length is counted in Java chars. With datalength 5, "abcde" passes and "abcdef" (6)
        // fails.
        if (textValue.length() > dataLength) {
            String errorMsg = ResManager.loadKDString("{0}：“{1}”的值应小于或等于考勤业务项目的数据长度。", "AttBizDataValidator_10", "swc-hsas-opplugin");
            errorMsg = MessageFormat.format(errorMsg, personName, attBizItem.getString("name"));
            this.addMessage(dataEntity, errorMsg, ErrorLevel.FatalError);
            return false;
        }
        return true;
    }

    private void importValidator(ExtendedDataEntity[] dataEntities) {
        //设置员工
        this.setEmployeeForImportData(dataEntities);
        Set<Long> employeeIdSet = new HashSet<>(dataEntities.length);
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject newObj = dataEntity.getDataEntity();
            employeeIdSet.add(newObj.getLong("employee.id"));
        }

        // The permitted administrative organisations are looked up for the current user under the
        // given app and permission item.
        Set<Long> adminOrgIdSet = SWCPermissionServiceHelper.getAdminOrgSetByPermItem(RequestContext.get().getCurrUserId(), this.getCheckRightAppId("/UHMBBGZQ65X"), this.getEntityKey(), "47150e89000000ac", "adminorg");
        List<QFilter> filterList = new ArrayList<>(1);
        // A null org set adds no org filter, so employment records are then loaded without any
        // organisation restriction.
        if (adminOrgIdSet != null) {
            filterList.add(new QFilter("adminorg", QCP.in, adminOrgIdSet));
        }
        List<QFilter> employeeIdFilterList = new ArrayList<>(10);
        employeeIdFilterList.add(new QFilter("employee", QCP.in, employeeIdSet));
        employeeIdFilterList.add(new QFilter("iscurrentdata", QCP.equals, "1"));
        AttBizDataListHelper attBizDataListHelper = new AttBizDataListHelper();
        // All employment records for the batch come from one query and are grouped below, so each
        // row is resolved from memory instead of by its own query.
        DynamicObject[] empPosOrgRels = attBizDataListHelper.getEmpPosOrgRel(employeeIdFilterList, filterList);
        Map<Long, Map<String, DynamicObject>> employeeAndEmpPosOrgRelMap = new HashMap<>(16);
        for (DynamicObject empPosOrgRel : empPosOrgRels) {
            Long employeeId = empPosOrgRel.getLong("employee.id");
            // LinkedHashMap keeps the order getEmpPosOrgRel returned, which decides the default
            // record chosen below. A repeated number keeps the later record.
            Map<String, DynamicObject> empPosOrgRelMap = employeeAndEmpPosOrgRelMap.computeIfAbsent(employeeId, item -> new LinkedHashMap<>(16));
            empPosOrgRelMap.put(empPosOrgRel.getString("number"), empPosOrgRel);
        }

        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject newObj = dataEntity.getDataEntity();
            DynamicObject attBizItem = newObj.getDynamicObject("attbizitem");
            String attBizItemName = attBizItem.getString("name");
            String empPosOrgRelNumber = newObj.getString("empposorgrelnumber");
            Long employeeId = newObj.getLong("employee.id");
            // A zero id means the row has no employee, for example because its employee number
            // matched no current relation in setEmployeeForImportData.
            if (employeeId == 0) {
                String errorMsg = ResManager.loadKDString("找不到可用的员工信息，请检查工号是否正确。", "AttBizDataValidator_26", "swc-hsas-opplugin");
                this.addMessage(dataEntity, errorMsg, ErrorLevel.FatalError);
                continue;
            }
            Map<String, DynamicObject> empPosOrgRelMap = employeeAndEmpPosOrgRelMap.get(employeeId);
            DynamicObject empPosOrgRel;
            // With no employment number, the first record in insertion order is used. With a
            // number, the record must be among those the filters returned for this employee, so a
            // number that exists only outside the permitted orgs is rejected.
            if (SWCStringUtils.isEmpty(empPosOrgRelNumber)) {
                if (CollectionUtils.isEmpty(empPosOrgRelMap)) {
                    String errorMsg = ResManager.loadKDString("找不到任职经历。", "AttBizDataValidator_11", "swc-hsas-opplugin");
                    this.addMessage(dataEntity, errorMsg, ErrorLevel.FatalError);
                    continue;
                }
                empPosOrgRel = empPosOrgRelMap.values().iterator().next();
            } else {
                empPosOrgRel = empPosOrgRelMap == null ? null : empPosOrgRelMap.get(empPosOrgRelNumber);
                if (empPosOrgRel == null) {
                    String errorMsg = ResManager.loadKDString("必填项“任职经历.任职编号”不存在或者不符合字段筛选条件,请调整。", "AttBizDataValidator_12", "swc-hsas-opplugin");
                    this.addMessage(dataEntity, errorMsg, ErrorLevel.FatalError);
                    continue;
                }
            }
            // The record and its organisation are written onto the row before the name is read,
            // because personName is read through empposorgrel.
            newObj.set("empposorgrel", empPosOrgRel);
            newObj.set("adminorg", empPosOrgRel.getDynamicObject("adminorg"));

            String personName = newObj.getString("empposorgrel.employee.name");
            // Classification is checked before the value, and the date-order check runs only when
            // both pass, so this chain adds at most one message per row.
            if (this.checkAttBizItem(dataEntity, attBizItem, attBizItemName) &&this.checkImportValue(dataEntity, personName, attBizItem, attBizItemName)) {
                this.checkAttDate(dataEntity, personName, attBizItemName);
            }
        }
    }

    private void setEmployeeForImportData(ExtendedDataEntity[] dataEntities) {
        // Duplicate employee numbers collapse into one set, so each number is queried once.
        Set<String> empNumberSet = Arrays.stream(dataEntities)
                .map(entity -> entity.getDataEntity().getString("empnumber"))
                .collect(Collectors.toSet());
        QFilter filter = new QFilter("employee.empnumber", QCP.in, empNumberSet);
        filter.and(new QFilter("iscurrentdata", QCP.equals, "1"));
        SWCDataServiceHelper empEntRelHelper = new SWCDataServiceHelper("hrpi_empentrel");
        // Results are ordered by startdate descending, so the first entry per number below is the
        // relation with the latest start date.
        DynamicObject[] empEntRels = empEntRelHelper.query("id,employee.id,employee.empnumber,startdate", new QFilter[]{filter}, "startdate desc");
        Map<String, List<DynamicObject>> empEntRelMap = new HashMap<>(empEntRels.length);
        for (DynamicObject empEntRel : empEntRels) {
            List<DynamicObject> empEntRelList = empEntRelMap.computeIfAbsent(empEntRel.getString("employee.empnumber"), item -> new ArrayList<>(10));
            empEntRelList.add(empEntRel);
        }
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject newObj = dataEntity.getDataEntity();
            String empNumber = newObj.getString("empnumber");
            List<DynamicObject> empEntRelList = empEntRelMap.get(empNumber);
            // Rows whose number has no current relation are left unchanged. Matched rows get that
            // relation's employee, and the employee number is rewritten from it.
            if (!CollectionUtils.isEmpty(empEntRelList)) {
                DynamicObject empEntRel = empEntRelList.get(0);
                newObj.set("employee", empEntRel.getDynamicObject("employee"));
                newObj.set("empnumber", empEntRel.getString("employee.empnumber"));
            }
        }
    }

    private boolean checkAttBizItem(ExtendedDataEntity dataEntity, DynamicObject attBizItem, String attBizItemName) {
        // Only items whose classification is "1" are accepted for import. Any other item is
        // reported with the required-field message.
        if (!"1".equals(attBizItem.getString("classification"))) {
            String errorMsg = ResManager.loadKDString("必填项“考勤业务项目.编码”不存在或者不符合字段筛选条件,请调整。", "AttBizDataValidator_13", "swc-hsas-opplugin");
            errorMsg = MessageFormat.format(errorMsg, attBizItemName);
            this.addMessage(dataEntity, errorMsg, ErrorLevel.FatalError);
            return false;
        }
        return true;
    }

    private boolean checkImportValue(ExtendedDataEntity dataEntity, String personName, DynamicObject attBizItem, String attBizItemName) {
        DynamicObject newObj = dataEntity.getDataEntity();
        // Import rows carry every type's value as text in inputtextvalue, so empty text fails for
        // all types before the type branch.
        String strValue = newObj.getString("inputtextvalue");
        if (SWCStringUtils.isEmpty(strValue)) {
            String errorMsg = ResManager.loadKDString("{0}：“{1}”的值不可为空。", "AttBizDataValidator_14", "swc-hsas-opplugin");
            errorMsg = MessageFormat.format(errorMsg, personName, attBizItemName);
            this.addMessage(dataEntity, errorMsg, ErrorLevel.FatalError);
            return false;
        }
        long attBizDataType = attBizItem.getLong("datatype.id");
        // 文本字段
        if (attBizDataType == 1030L) {
            if (!this.checkTextValue(dataEntity, strValue, personName, attBizItem)) {
                return false;
            }
        } else if (attBizDataType == 1010L || attBizDataType == 1020L) {
            // 整数及金额字段
            if (!this.checkBigDecimalTypeValue(dataEntity, personName, attBizItemName, strValue)) {
                return false;
            }
            BigDecimal bigDecimal = null;
            try {
                bigDecimal = new BigDecimal(strValue);
            } catch (Exception e) {
                String errorMsg = ResManager.loadKDString("{0}：“{1}”的值不合法。", "AttBizDataValidator_15", "swc-hsas-opplugin");
                errorMsg = MessageFormat.format(errorMsg, personName, attBizItemName);
                this.addMessage(dataEntity, errorMsg, ErrorLevel.FatalError);
                return false;
            }
            // Amounts check the item's range, then the currency and its precision, which needs a
            // non-null currency. Integers instead check the item's range and scale.
            if (attBizDataType == 1020L) {
                if (!this.checkMaxValAndMinVal(dataEntity, personName, attBizItem, attBizItemName, bigDecimal)) {
                    return false;
                }
                if (!this.checkCurrency(dataEntity, personName, newObj, attBizItem, attBizItemName)) {
                    return false;
                }
                if (!this.checkAmountAccuracy(dataEntity, personName, newObj, bigDecimal)) {
                    return false;
                }
            } else {
                if (!this.checkMaxValAndMinVal(dataEntity, personName, attBizItem, attBizItemName, bigDecimal)) {
                    return false;
                }
                if (!this.checkDecimalAccuracy(dataEntity, personName, attBizItem, bigDecimal)) {
                    return false;
                }
            }

        } else if (attBizDataType == 1050L) {
            //日期字段
            Date date;
            try {
                // The text is first checked by validDateEffecitive and then parsed. A value
                // failing either step gets the same invalid-value message.
                if (!SWCDateTimeUtils.validDateEffecitive(strValue)) {
                    String errorMsg = ResManager.loadKDString("{0}：“{1}”的值不合法。", "AttBizDataValidator_15", "swc-hsas-opplugin");
                    errorMsg = MessageFormat.format(errorMsg, personName, attBizItemName);
                    this.addMessage(dataEntity, errorMsg, ErrorLevel.FatalError);
                    return false;
                }
                date = SWCDateTimeUtils.parseDate(strValue);
                // The parsed date is written back as yyyy-MM-dd, so the stored text has one format
                // whatever form was imported.
                newObj.set("inputtextvalue", SWCDateTimeUtils.format(date, "yyyy-MM-dd"));
            } catch (ParseException e) {
                String errorMsg = ResManager.loadKDString("{0}：“{1}”的值不合法。", "AttBizDataValidator_15", "swc-hsas-opplugin");
                errorMsg = MessageFormat.format(errorMsg, personName, attBizItemName);
                this.addMessage(dataEntity, errorMsg, ErrorLevel.FatalError);
                return false;
            }
            // The range check uses the parsed date, so the item's bounds apply exactly as on the
            // form path.
            if (!this.checkDateValue(dataEntity, personName, attBizItem, date)) {
                return false;
            }
        }
        return true;

    }

    private boolean checkBigDecimalTypeValue(ExtendedDataEntity dataEntity, String personName, String attBizItemName, String strValue) {
        // A null or non-matching value fails here. A match guarantees that the split below yields
        // one or two parts.
        if (strValue == null || !NUMBER_PATTERN.matcher(strValue).matches()) {
            String errorMsg = ResManager.loadKDString("{0}：“{1}”的值不合法。", "AttBizDataValidator_15", "swc-hsas-opplugin");
            errorMsg = MessageFormat.format(errorMsg, personName, attBizItemName);
            this.addMessage(dataEntity, errorMsg, ErrorLevel.FatalError);
            return false;
        }
        String[] split = strValue.split("\\.");
        // The integer part includes any minus sign. "-1234567890123" has 14 characters and fails,
        // although it has only 13 digits.
        if (split[0].length() > 13) {
            String errorMsg = ResManager.loadKDString("字段“值”的值“{0}”格式不正确，要求整数部分须小于等于13位，小数部分须小于等于10位。", "AttBizDataValidator_23", "swc-hsas-opplugin");
            errorMsg = MessageFormat.format(errorMsg, strValue);
            this.addMessage(dataEntity, errorMsg, ErrorLevel.FatalError);
            return false;
        }
        // For example, "1.12345678901" fails here because its fractional part has 11 digits.
        if (split.length == 2 && split[1].length() > 10) {
            String errorMsg = ResManager.loadKDString("字段“值”的值“{0}”格式不正确，要求整数部分须小于等于13位，小数部分须小于等于10位。", "AttBizDataValidator_23", "swc-hsas-opplugin");
            errorMsg = MessageFormat.format(errorMsg, strValue);
            this.addMessage(dataEntity, errorMsg, ErrorLevel.FatalError);
            return false;
        }
        return true;
    }

    private boolean checkAttDate(ExtendedDataEntity dataEntity, String personName, String attBizItemName) {
        DynamicObject newObj = dataEntity.getDataEntity();
        Date startDate = newObj.getDate("attstartdate");
        Date endDate = newObj.getDate("attenddate");
        // Order is checked only when both dates are present. Equal start and end dates pass, since
        // only after() fails.
        if (!SWCObjectUtils.isEmpty(startDate) && !SWCObjectUtils.isEmpty(endDate) && startDate.after(endDate)) {
            String errorMsg = ResManager.loadKDString("{0}：“{1}”考勤结束日期需≥考勤开始日期。", "AttBizDataValidator_16", "swc-hsas-opplugin");
            errorMsg = MessageFormat.format(errorMsg, personName, attBizItemName);
            this.addMessage(dataEntity, errorMsg, ErrorLevel.FatalError);
            return false;
        }
        return true;
    }

    private DynamicObjectCollection getEmployee(QFilter[] qFilters) {
        // Queries only the id column of hrpi_employee with the given filters.
        SWCDataServiceHelper salaryFileHelper = new SWCDataServiceHelper("hrpi_employee");
        return salaryFileHelper.queryOriginalCollection("id", qFilters);
    }

    /**
     * 反审核校验
     */
    private void checkUnAuditData(ExtendedDataEntity[] dataEntities) {
        // The three checks are independent, with no early exit, so one row can collect up to three
        // messages: datasource not "1", any usage, and billstatus "E".
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject newObj = dataEntity.getDataEntity();
            String personName = newObj.getString("empposorgrel.employee.name");
            String attBizItemName = newObj.getString("attbizitem.name");

            String dataSources = newObj.getString("datasource");
            String bizDataCode = newObj.getString("identifynumber");
            //若数据来源字段值不等于“手工新增”
            if (!SWCStringUtils.equals("1", dataSources)) {
                String errorMsg = ResManager.loadKDString(
                        "{0}：仅可对数据来源为“手工新增”且为“已审核”状态的数据进行反审核。",
                        "AttBizDataValidator_17", "swc-hsas-opplugin");
                // The source and status messages name the row by its identifynumber, while the
                // usage message names the person and item.
                errorMsg = MessageFormat.format(errorMsg,bizDataCode);
                this.addMessage(dataEntity, errorMsg, ErrorLevel.FatalError);
            }

            //使用次数 + 非薪资发放消费 >=1,报错
            int usageCount = newObj.getInt("usagecount");
            int noCntUsageCount = newObj.getInt("nocounttimes");
            // The two counters are summed, so one use of either kind blocks unaudit. For example,
            // usagecount 0 and nocounttimes 1 gives 1, which fails.
            int count = usageCount + noCntUsageCount;
            if (count > 0) {
                String errorMsg = ResManager.loadKDString(
                        "{0}：“{1}”的使用次数 >=1（含非薪资发放消费），不能进行反审核。",
                        "AttBizDataValidator_18", "swc-hsas-opplugin");
                errorMsg = MessageFormat.format(errorMsg, personName, attBizItemName);
                this.addMessage(dataEntity, errorMsg, ErrorLevel.FatalError);
            }

            //单据状态为“E”时报错
            String billstatus = newObj.getString("billstatus");
            if ("E".equals(billstatus)) {
                String errorMsg = ResManager.loadKDString(
                        "{0}：仅可对数据来源为“手工新增”且为“已审核”状态的数据进行反审核。",
                        "AttBizDataValidator_19", "swc-hsas-opplugin");
                errorMsg = MessageFormat.format(errorMsg,bizDataCode);
                this.addMessage(dataEntity, errorMsg, ErrorLevel.FatalError);
            }
        }
    }

}
