/*
 * Validates recurring business data records for a save-style operation, adding a FatalError
 * message to each failing entity instead of throwing. validate first rejects records that are not
 * in the available status when the operateType variable names one of the date-update operations.
 * It then picks one of two flows from the option variables. If the isImport key is absent,
 * importValidator runs full string-based checks: item recurrence, the text datavalue per data
 * type, currency, precision, and extension properties including association and duplicates. If the
 * key is present, typed fields are checked, and property thresholds too when checkProp is set. The
 * helpers keep no state of their own; each returns a boolean after adding its own message, so
 * callers stop at the first false for a record.
 */
package kd.swc.hsas.opplugin.validator.bizdata.recurbizdata;

import java.math.BigDecimal;
import java.text.MessageFormat;
import java.text.ParseException;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.ErrorLevel;
import kd.hr.hbp.common.util.HRInteDateTimeUtil;
import kd.swc.hsbp.common.enums.BizDataNewStatusEnum;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCObjectUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.opplugin.validator.SWCDataBaseValidator;

/**
 * The inherited dataEntities array and getOption() variables are the only inputs. Every failure
 * becomes a message on the offending entity, so one bad record never stops the checks on the
 * others.
 */
public class RecurBizDataSaveValidator extends SWCDataBaseValidator {

    @Override
    public void validate() {
        // Both checks run on every call. A record rejected for its status stays in the array, so
        // it can also collect value errors from saveValidator.
        updateBsedBsledStatusCheck(dataEntities);
        saveValidator(dataEntities);
    }

    /**
     * 修改生效日期/结束操作，如果当前数据不处于可用状态，给出错误提示信息
     * 
     * @param dataEntities
     */
    private void updateBsedBsledStatusCheck(ExtendedDataEntity[] dataEntities) {
        // Only the three date-update operation types listed below trigger the status rule. Any
        // other or missing operateType returns at once, so ordinary saves and imports skip it.
        Map<String, String> variables = this.getOption().getVariables();
        String operateType = variables.get("operateType");
        if (!SWCStringUtils.equals(operateType, "updatebsedbsled")
                && !SWCStringUtils.equals(operateType, "updatebsed")
                && !SWCStringUtils.equals(operateType, "updatebsled")) {
            return;
        }
        // The message is loaded once and filled per record, with identifynumber in placeholder
        // {0}.
        String errorMsg = ResManager.loadKDString("{0}：更新失败，仅支持对数据状态为“可用”的数据更新。",
                "RecurBizDataSaveValidator_0", "swc-hsas-opplugin", new Object[0]);
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject bizDataObj = dataEntity.getDataEntity();
            // Empty entities are skipped rather than reported.
            if (SWCObjectUtils.isEmpty(bizDataObj)) {
                continue;
            }
            String status = bizDataObj.getString("status");
            // Any status other than the available code produces the error, and every record is
            // checked, not just the first failing one.
            if (!SWCStringUtils.equals(status, BizDataNewStatusEnum.AVAILABLE.getCode())) {
                this.addMessage(dataEntity, MessageFormat.format(errorMsg, bizDataObj.getString("identifynumber")),
                        ErrorLevel.FatalError);
            }
        }
    }

    /**
     * 服务端校验
     * 
     * @param dataEntities
     */
    private void saveValidator(ExtendedDataEntity[] dataEntities) {
        // The presence of the isImport key, not its value, picks the flow. When it is absent,
        // importValidator runs the full checks on the text value. When it is present, the
        // typed-field checks below run.
        Map<String, String> variables = this.getOption().getVariables();
        // 导入校验与修改校验分不同的代码流程
        if (!variables.containsKey("isImport")) {
            // 非导入任务
            importValidator();
        } else {
            // 导入任务
            for (ExtendedDataEntity dataEntity : dataEntities) {
                DynamicObject data = dataEntity.getDataEntity();
                // The names are read through dotted paths on the referenced employee and item and
                // are used only to fill messages.
                String employeeName = data.getString("employee.name");
                // Property thresholds are considered only after the value check passes and only
                // when the checkProp key is present; each step records its own messages.
                String bizItemName = data.getString("bizitem.name");
                // 校验数据值
                if (checkSavaValue(dataEntity, data, employeeName, bizItemName)) {
                    // 校验阈值，判断是否是系统参数需要处理的数据
                    if (variables.containsKey("checkProp") && !checkPropSavaValue(dataEntity, data)) {}
                }
            }
        }
    }

    /**
     * 新增时，校验项目扩展属性的阈值
     * 
     * @param dataEntity
     *            业务数据
     * @param data
     *            动态对象
     * @return true-校验通过，false-校验不通过
     */
    private boolean checkPropSavaValue(ExtendedDataEntity dataEntity, DynamicObject data) {
        // A record with no property entries has nothing to check, so it passes.
        DynamicObjectCollection entryColl = data.getDynamicObjectCollection("recurbizpropentry");
        if (entryColl == null || entryColl.size() == 0) {
            return true;
        }
        // Failures are collected here instead of returning early, so every bad entry on the record
        // gets its own message.
        boolean checkStatus = true;
        for (DynamicObject entryObj : entryColl) {
            String propDataValue = entryObj.getString("propdatavalue");
            // On this save flow a blank or whitespace-only value is skipped silently; the import
            // flow reports the same case as an error.
            if (SWCStringUtils.isEmpty(propDataValue) || SWCStringUtils.isEmpty(propDataValue.trim())) {
                continue;
            } else {
                // The trimmed text is what gets length-checked and parsed, so surrounding spaces
                // neither count toward text length nor break number parsing.
                propDataValue = propDataValue.trim();
            }
            DynamicObject bizItemPropObj = entryObj.getDynamicObject("bizitemprop");
            // The property's own data type picks the check: 1030 is the text branch, 1010 numeric
            // and 1050 date, and any other id is ignored.
            long dataTypeId = bizItemPropObj.getLong("datatype.id");
            if (dataTypeId == 1030L) {
                // 文本型
                if (!checkPropTextValue(dataEntity, propDataValue, bizItemPropObj)) {
                    // 若为false,表示文本长度检验失败
                    checkStatus = false;
                    continue;
                }
            } else if (dataTypeId == 1010L) {
                // 数值型
                try {
                    // The catch below covers both this parse and the nested format and range
                    // check, so any exception thrown there is reported as a value type error.
                    BigDecimal propDataValueDecimal = new BigDecimal(propDataValue);
                    if (!checkPropMaxValAndMinVal(dataEntity, bizItemPropObj, propDataValueDecimal, propDataValue)) {
                        checkStatus = false;
                    }
                } catch (Exception e) {
                    checkStatus = false;
                    String errorMsg =
                        ResManager.loadKDString("业务项目属性“{0}”值类型错误。", "RecurBizDataValidator_3",
                            "swc-hsas-opplugin", new Object[0]);
                    errorMsg = MessageFormat.format(errorMsg, bizItemPropObj.getString("name"));
                    this.addMessage(dataEntity, errorMsg, ErrorLevel.FatalError);
                }
            } else if (dataTypeId == 1050L) {
                // 日期型
                try {
                    // The format is tested before parsing. A value failing validDateEffecitive
                    // gets the type error and the continue skips the range check.
                    boolean isMatch = SWCDateTimeUtils.validDateEffecitive(propDataValue);
                    if (!isMatch) {
                        checkStatus = false;
                        String errorMsg =
                            ResManager.loadKDString("业务项目属性“{0}”值类型错误。", "RecurBizDataValidator_3",
                                "swc-hsas-opplugin", new Object[0]);
                        errorMsg = MessageFormat.format(errorMsg, bizItemPropObj.getString("name"));
                        this.addMessage(dataEntity, errorMsg, ErrorLevel.FatalError);
                        continue;
                    }
                    // Parsing uses the fixed yyyy-MM-dd pattern, and the resulting date is
                    // compared against the property's earliest and last dates.
                    Date propDateVal = SWCDateTimeUtils.parseDate(propDataValue, "yyyy-MM-dd");
                    if (!checkPropDateValue(dataEntity, bizItemPropObj, propDateVal)) {
                        checkStatus = false;
                    }
                } catch (ParseException e) {
                    checkStatus = false;
                    String errorMsg =
                        ResManager.loadKDString("业务项目属性“{0}”值类型错误。", "RecurBizDataValidator_3",
                            "swc-hsas-opplugin", new Object[0]);
                    errorMsg = MessageFormat.format(errorMsg, bizItemPropObj.getString("name"));
                    this.addMessage(dataEntity, errorMsg, ErrorLevel.FatalError);
                }
            } else {
                // Data types other than the three above carry no property rule.
                continue;
            }
        }
        return checkStatus;
    }

    /**
     * 校验日期类型属性值
     * 
     * @param dataEntity
     * @param bizItemProp
     * @param value
     * @return true-通过 false-不通过
     */
    private boolean checkPropDateValue(ExtendedDataEntity dataEntity, DynamicObject bizItemProp, Date value) {
        // Either bound may be null, meaning open on that side. The four branches below pick the
        // comparison and how the bound pair is shown in the message.
        Date earliestDate = bizItemProp.getDate("earliestdate");
        Date lastDate = bizItemProp.getDate("lastdate");
        boolean checkResult = false;
        // 业务项目属性“{0}”的值需在业务项目属性的日期范围内：[{1}，{2}]。
        String errorMsg = ResManager.loadKDString("业务项目属性“{0}”的值需在业务项目属性的日期范围内：[{1}，{2}]。",
            "RecurBizDataValidator_6", "swc-hsas-opplugin", new Object[0]);

        if (earliestDate == null && lastDate != null) {
            // Only a date strictly after lastDate fails, so lastDate itself is accepted. The
            // missing lower bound is printed as a space, giving a range shown like [ ，last].
            checkResult = lastDate.before(value) ? false : true;
            String lastDateStr = HRInteDateTimeUtil.formatDate("hsbs_bizitemprop", "lastdate", lastDate);
            errorMsg = MessageFormat.format(errorMsg, bizItemProp.getString("name"), ' ', lastDateStr);
        } else if (lastDate == null && earliestDate != null) {
            // Only a date strictly before earliestDate fails. The open upper bound is printed as a
            // space, like [earliest， ].
            checkResult = earliestDate.after(value) ? false : true;
            String earliestDateStr = HRInteDateTimeUtil.formatDate("hsbs_bizitemprop", "earliestdate", earliestDate);
            errorMsg = MessageFormat.format(errorMsg, bizItemProp.getString("name"), earliestDateStr, ' ');
        } else if (lastDate != null && earliestDate != null) {
            // Both ends are inclusive: a value equal to either bound passes.
            checkResult = !lastDate.before(value) && !earliestDate.after(value);
            String earliestDateStr = HRInteDateTimeUtil.formatDate("hsbs_bizitemprop", "earliestdate", earliestDate);
            String lastDateStr = HRInteDateTimeUtil.formatDate("hsbs_bizitemprop", "lastdate", lastDate);
            errorMsg = MessageFormat.format(errorMsg, bizItemProp.getString("name"), earliestDateStr, lastDateStr);
        } else {
            // With no bounds every date passes; the unformatted errorMsg is then never used.
            checkResult = true;
        }
        if (!checkResult) {
            this.addMessage(dataEntity, errorMsg, ErrorLevel.FatalError);
            return false;
        }
        return true;
    }

    /**
     * 校验数值类型属性值
     * 
     * @param dataEntity
     * @param bizItemProp
     * @param value
     * @param propDataValue
     * @return true-通过 false-不通过
     */
    private boolean checkPropMaxValAndMinVal(ExtendedDataEntity dataEntity, DynamicObject bizItemProp,
        BigDecimal value, String propDataValue) {
        // scalelimit is read as a string because it both fills the message and is parsed to an int
        // for the fraction-length rule.
        String scaleLimit = bizItemProp.getString("scalelimit");
        // Splitting the trimmed text on the dot gives the integer and fraction digits as typed, so
        // the limits apply to the written form. Example: "123.456" with scalelimit 2 splits into
        // "123" and "456"; 3 fraction digits exceed 2, so it fails. A leading minus sign counts
        // toward the 13-character integer part.
        String[] dataArray = propDataValue.split("\\.");
        String errorMsg =
            ResManager.loadKDString("业务项目属性“{0}”的值格式不正确。整数部分不能超过13位，小数部分不能超过{1}位。",
                "RecurBizDataValidator_5", "swc-hsas-opplugin", new Object[0]);
        errorMsg = MessageFormat.format(errorMsg, bizItemProp.getString("name"), scaleLimit);
        // A value without a dot only faces the 13-character integer limit; no fraction limit
        // applies.
        if (dataArray.length == 1) {
            if (dataArray[0].length() > 13) {
                this.addMessage(dataEntity, errorMsg, ErrorLevel.FatalError);
                return false;
            }
        } else if (dataArray.length == 2
            && (dataArray[0].length() > 13 || dataArray[1].length() > Integer.parseInt(scaleLimit))) {
            this.addMessage(dataEntity, errorMsg, ErrorLevel.FatalError);
            return false;
        }
        BigDecimal minValue = bizItemProp.getBigDecimal("minvalue");
        BigDecimal maxValue = bizItemProp.getBigDecimal("maxvalue");
        // The isminvalnull and ismaxvalnull flags mark an open bound. The stored min or max is
        // compared only when its flag is false, and if both flags are set no range applies.
        boolean isMinValNull = bizItemProp.getBoolean("isminvalnull");
        boolean isMaxValNull = bizItemProp.getBoolean("ismaxvalnull");
        errorMsg =
            ResManager.loadKDString("业务项目属性“{0}”的值需在业务项目属性的最大最小值范围内：[{1}，{2}]。",
                "RecurBizDataValidator_4", "swc-hsas-opplugin", new Object[0]);
        // 优先判断是否为无限制，再取值相比大小
        if (isMinValNull && !isMaxValNull) {
            // Example: max 100 with an open min. A value of 150 makes compareTo return -1, so it
            // fails and the message shows [ ，100].
            boolean checkResult = maxValue.compareTo(value) >= 0;
            if (!checkResult) {
                errorMsg = MessageFormat.format(errorMsg, bizItemProp.getString("name"), ' ', maxValue);
                this.addMessage(dataEntity, errorMsg, ErrorLevel.FatalError);
                return false;
            }
        } else if (isMaxValNull && !isMinValNull) {
            // Example: min 10 with an open max. A value of 9.99 makes compareTo return 1, so it
            // fails and the message shows [10， ].
            boolean checkResult = minValue.compareTo(value) <= 0;
            if (!checkResult) {
                errorMsg = MessageFormat.format(errorMsg, bizItemProp.getString("name"), minValue, ' ');
                this.addMessage(dataEntity, errorMsg, ErrorLevel.FatalError);
                return false;
            }
        } else if (!isMinValNull && !isMaxValNull) {
            // 比较最大值最小值
            boolean checkResult = minValue.compareTo(value) <= 0 && maxValue.compareTo(value) >= 0;
            // Inclusive on both ends: with min 1 and max 10, both 1 and 10 are accepted, but 0.5
            // is rejected with [1，10] in the message.
            if (!checkResult) {
                errorMsg = MessageFormat.format(errorMsg, bizItemProp.getString("name"), minValue, maxValue);
                this.addMessage(dataEntity, errorMsg, ErrorLevel.FatalError);
                return false;
            }
        }
        return true;
    }

    /**
     * 校验文本类型属性值
     * 
     * @param dataEntity
     * @param value
     * @param bizItemProp
     * @return true-通过 false-不通过
     */
    private boolean checkPropTextValue(ExtendedDataEntity dataEntity, String value, DynamicObject bizItemProp) {
        // Length is counted in Java chars of the trimmed value; a value exactly datalength long
        // passes.
        int dataLength = bizItemProp.getInt("datalength");
        if (value.length() > dataLength) {
            // 字段长度不能超过文本长度设置：{0}。
            String errorMsg =
                ResManager.loadKDString("字段长度不能超过文本长度设置：{0}。", "RecurBizDataValidator_7",
                    "swc-hsas-opplugin", new Object[0]);
            // Only the limit is shown in this message, not the property name.
            errorMsg = MessageFormat.format(errorMsg, dataLength);
            this.addMessage(dataEntity, errorMsg, ErrorLevel.FatalError);
            return false;
        }
        return true;
    }

    /**
     * 新增时校验数据类型与数据值
     * 
     * @param dataEntity
     *            业务数据
     * @param data
     *            动态对象
     * @param employeeName
     *            员工名称
     * @param bizItemName
     *            业务项目名称
     * @return true-校验通过，false-校验不通过
     */
    private boolean checkSavaValue(ExtendedDataEntity dataEntity, DynamicObject data, String employeeName,
        String bizItemName) {
        // With no business item there is no data type to validate against, so the record passes
        // here.
        DynamicObject bizItem = data.getDynamicObject("bizitem");
        if (SWCObjectUtils.isEmpty(bizItem)) {
            return true;
        }
        // This flow reads the typed field that matches the item's data type: datavalue for 1030,
        // decimalvalue for 1010, datevalue for 1050, and the currency reference for 1020.
        long dataTypeId = bizItem.getLong("datatype.id");
        if (dataTypeId == 1030L) {
            String value = data.getString("datavalue");
            if (!checkTextValue(dataEntity, value, employeeName, bizItem)) {
                return false;
            }
        } else if (dataTypeId == 1010L) {
            BigDecimal value = data.getBigDecimal("decimalvalue");
            if (!checkMaxValAndMinVal(dataEntity, employeeName, data, bizItem, bizItemName, value)) {
                return false;
            }
        } else if (dataTypeId == 1050L) {
            Date value = data.getDate("datevalue");
            if (!checkDateValue(dataEntity, employeeName, data, bizItem, value)) {
                return false;
            }
        } else if (dataTypeId == 1020L) {
            // For 1020 only the currency is checked on this flow; no range or precision check
            // follows.
            if (!checkCurrency(dataEntity, employeeName, data, bizItem, bizItemName)) {

                return false;

            }

        }
        return true;
    }

    /**
     * 校验币种
     * 
     * @param dataEntity
     * @param employeeName
     * @param data
     * @param bizItem
     * @param bizItemName
     * @return
     */
    private boolean checkCurrency(ExtendedDataEntity dataEntity, String employeeName, DynamicObject data,
        DynamicObject bizItem, String bizItemName) {

        // A missing currency on the record is always an error for this type, even when the item
        // lists no allowed currencies.
        DynamicObject usedCurrency = data.getDynamicObject("currency");
        if (usedCurrency == null) {

            String errorMsg =
                ResManager.loadKDString("{0}的“{1}”数据类型为金额，必需填写币种。", "RecurBizDataValidator_20",
                    "swc-hsas-opplugin", new Object[0]);
            errorMsg = MessageFormat.format(errorMsg, employeeName, bizItemName);
            this.addMessage(dataEntity, errorMsg, ErrorLevel.FatalError);
            return false;

        }

        // The item's allowed currencies form a collection. Each row's fbasedataid references a
        // currency, and that currency's id keys the map.
        DynamicObjectCollection currencys = bizItem.getDynamicObjectCollection("currency");
        Map<Long, DynamicObject> currencyMap = new HashMap<>(currencys.size());

        for (DynamicObject currency : currencys) {

            currencyMap.put(currency.getDynamicObject("fbasedataid").getLong("id"), currency);

        }
        // An empty allowed list places no restriction, so any currency filled on the record
        // passes. Otherwise the record's currency id must be one of the listed ones.
        if (currencys.size() > 0) {
            boolean isMatch = currencyMap.containsKey(usedCurrency.getLong("id"));
            if (!isMatch) {
                String errorMsg =
                    ResManager.loadKDString("{0}的{1}币种必须根据业务项目中可输入币种进行选择。", "RecurBizDataValidator_21",
                        "swc-hsas-opplugin", new Object[0]);
                errorMsg = MessageFormat.format(errorMsg, employeeName, bizItemName);
                this.addMessage(dataEntity, errorMsg, ErrorLevel.FatalError);
                return false;
            }

        }

        return true;
    }

    /**
     * 校验日期类型
     * 
     * @param dataEntity
     *            业务实体
     * @param employeeName
     *            员工名称
     * @param data
     *            动态对象
     * @param bizItem
     *            业务项目
     * @param value
     *            待校验值
     * @return true-校验通过，false-校验不通过
     */
    private boolean checkDateValue(ExtendedDataEntity dataEntity, String employeeName, DynamicObject data,
        DynamicObject bizItem, Date value) {
        String bizItemName = bizItem.getString("name");
        // When no typed date is given, the text datavalue is parsed as a fallback. A parse failure
        // reports the value as invalid and stops before any range check.
        if (value == null) {
            String dataStr = data.getString("datavalue");
            try {
                value = SWCDateTimeUtils.parseDate(dataStr);
            } catch (Exception e) {
                // {0}：“{1}”的值不合法。
                String errorMsg =
                    ResManager.loadKDString("{0}：“{1}”的值不合法。",
                        "BizDataValidator_01", "swc-hsas-opplugin", new Object[0]);
                errorMsg = MessageFormat.format(errorMsg, employeeName, bizItemName);
                this.addMessage(dataEntity, errorMsg, ErrorLevel.FatalError);
                return false;
            }
        }
        // 校验最早日期和最晚日期
        Date earliestDate = bizItem.getDate("earliestdate");
        Date lastDate = bizItem.getDate("lastdate");
        boolean checkResult = false;
        // {0}：“{1}”的值需在业务项目的日期范围内。
        String errorMsg = ResManager.loadKDString("{0}：“{1}”的值需在业务项目的日期范围内。",
            "RecurBizDataValidator_17", "swc-hsas-opplugin", new Object[0]);
        // Open bounds behave as in checkPropDateValue, but the message names which bound failed
        // instead of printing the range. Equal dates pass at both ends.
        if (earliestDate == null && lastDate == null) {
            checkResult = true;
        } else if (earliestDate == null) {
            checkResult = lastDate.before(value) ? false : true;
            // {0}：“{1}”的值需≤最晚日期。
            errorMsg = ResManager.loadKDString("{0}：“{1}”的值需≤最晚日期。",
                "BizDataValidator_20", "swc-hsas-opplugin", new Object[0]);
        } else if (lastDate == null) {
            checkResult = earliestDate.after(value) ? false : true;
            // {0}：“{1}”的值需≥最早日期。
            errorMsg = ResManager.loadKDString("{0}：“{1}”的值需≥最早日期。",
                "BizDataValidator_19", "swc-hsas-opplugin", new Object[0]);
        } else {
            // With both bounds present the general range message stays in place; a value one day
            // past lastDate fails here.
            checkResult = lastDate.before(value) || earliestDate.after(value) ? false : true;
        }
        if (!checkResult) {
            // All three messages share the {0} employee and {1} item placeholders, so one format
            // call serves whichever text was chosen.
            errorMsg = MessageFormat.format(errorMsg, employeeName, bizItemName);
            this.addMessage(dataEntity, errorMsg, ErrorLevel.FatalError);
            return false;
        }
        return true;
    }

    /**
     * 校验最大最小值
     * 
     * @param dataEntity
     *            业务实体
     * @param employeeName
     *            员工名称
     * @param data
     *            动态对象
     * @param bizItem
     *            业务项目
     * @param bizItemName
     *            业务项目名称
     * @param value
     *            待校验值
     * @return true-校验通过，false-校验不通过
     */
    private boolean checkMaxValAndMinVal(ExtendedDataEntity dataEntity, String employeeName, DynamicObject data,
        DynamicObject bizItem, String bizItemName, BigDecimal value) {
        // When the typed decimal is missing, the text datavalue is parsed instead. The import flow
        // always passes an already parsed value, so it never needs this fallback.
        if (value == null || value == BigDecimal.ZERO) {
            String dataStr = data.getString("datavalue");
            try {
                value = new BigDecimal(dataStr);
            } catch (Exception e) {
                // {0}：“{1}”的值不合法。
                String errorMsg =
                    ResManager.loadKDString("{0}：“{1}”的值不合法。",
                        "BizDataValidator_01", "swc-hsas-opplugin", new Object[0]);
                errorMsg = MessageFormat.format(errorMsg, employeeName, bizItemName);
                this.addMessage(dataEntity, errorMsg, ErrorLevel.FatalError);
                return false;
            }
        }
        BigDecimal minValue = bizItem.getBigDecimal("minvalue");
        BigDecimal maxValue = bizItem.getBigDecimal("maxvalue");
        Boolean isMinValNull = bizItem.getBoolean("isminvalnull");
        boolean isMaxValNull = bizItem.getBoolean("ismaxvalnull");
        // {0}：“{1}”的值需在业务项目的最大最小值范围内。
        String errorMsg = ResManager.loadKDString("{0}：“{1}”的值需在业务项目的最大最小值范围内。",
            "BizDataValidator_1", "swc-hsas-opplugin", new Object[0]);
        // 优先判断是否为无限制，再取值相比大小
        boolean checkResult = false;
        // Both flags set means no limit, so the value passes. A single open bound switches to a
        // message naming the remaining bound.
        if (isMinValNull && isMaxValNull) {
            checkResult = true;
        } else if (isMinValNull) {
            checkResult = maxValue.compareTo(value) >= 0;
            // {0}：“{1}”的值需≤业务项目的最大值。
            errorMsg = ResManager.loadKDString("{0}：“{1}”的值需≤业务项目的最大值。",
                "BizDataValidator_22", "swc-hsas-opplugin", new Object[0]);
        } else if (isMaxValNull) {
            checkResult = minValue.compareTo(value) <= 0;
            // {0}：“{1}”的值需≥业务项目的最小值。
            errorMsg = ResManager.loadKDString("{0}：“{1}”的值需≥业务项目的最小值。",
                "RecurBizDataValidator_16", "swc-hsas-opplugin", new Object[0]);
        } else {
            // 比较最大值最小值
            checkResult = minValue.compareTo(value) <= 0 && maxValue.compareTo(value) >= 0;
        }
        // Example: min 0, max 100 and value 150 fails the last branch and reports the general
        // range message.
        if (!checkResult) {
            errorMsg = MessageFormat.format(errorMsg, employeeName, bizItemName);
            this.addMessage(dataEntity, errorMsg, ErrorLevel.FatalError);
            return false;
        }
        return true;
    }

    /**
     * 校验文本类型
     * 
     * @param dataEntity
     * @param value
     * @param employeeName
     * @param bizItem
     * @return true-通过 false-不通过
     */
    private boolean checkTextValue(ExtendedDataEntity dataEntity, String value, String employeeName,
        DynamicObject bizItem) {
        // Length is taken on the value as given, without trimming, and a value exactly datalength
        // long passes.
        int dataLength = bizItem.getInt("datalength");
        if (value.length() > dataLength) {
            // {0}：“{1}”的值应小于或等于业务项目的数据长度。
            String errorMsg =
                ResManager.loadKDString("{0}：“{1}”的值应小于或等于业务项目的数据长度。",
                    "BizDataValidator_0", "swc-hsas-opplugin", new Object[0]);
            errorMsg = MessageFormat.format(errorMsg, employeeName, bizItem.getString("name"));
            this.addMessage(dataEntity, errorMsg, ErrorLevel.FatalError);
            return false;
        }
        return true;
    }

    /**
     * 非系统参数的其它修改情况校验
     */
    private void importValidator() {
        // Checks run in stages for each record, and each stage adds its own messages. A failed
        // item check or value check skips the later stages for that record only.
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject data = dataEntity.getDataEntity();
            DynamicObject bizItem = data.getDynamicObject("bizitem");
            // The item name comes from the dotted path, while the bizItem object itself is passed
            // on for its settings.
            String bizItemName = data.getString("bizitem.name");
            String employeeName = data.getString("employee.name");
            // 校验业务项目
            if (!checkBizItem(dataEntity, bizItem, employeeName, bizItemName)) {
                continue;
            }
            // 校验数据值
            if (!checkImportValue(dataEntity, bizItem, employeeName, bizItemName)) {
                continue;
            }
            // 校验业务项目扩展属性值
            if (checkImprotPropValue(dataEntity, data)) {}
        }
    }

    /**
     * 校验业务项目扩展属性值
     * 
     * @param dataEntity
     * @param data
     * @return true-校验通过 false-校验不通过
     */
    private boolean checkImprotPropValue(ExtendedDataEntity dataEntity, DynamicObject data) {
        DynamicObjectCollection entryColl = data.getDynamicObjectCollection("recurbizpropentry");
        if (entryColl == null || entryColl.size() == 0) {
            return true;
        }
        // 缓存业务项目关联的属性ID
        Set<Long> bizItemPropSet = new HashSet<Long>(16);
        // The ids of properties associated with the item are gathered first, so each entry can be
        // checked for association.
        DynamicObject bizItemObj = data.getDynamicObject("bizitem");

        DynamicObjectCollection bizItemEntryColl = bizItemObj.getDynamicObjectCollection("bizitempropentry");
        if (bizItemEntryColl != null && bizItemEntryColl.size() > 0) {
            for (DynamicObject bizItemEntryObj : bizItemEntryColl) {
                Long bizItemPropId = bizItemEntryObj.getLong("bizitemprop.id");
                bizItemPropSet.add(bizItemPropId);
            }
        }

        // As on the save flow, failures are accumulated so every bad entry is reported before the
        // duplicate check.
        boolean checkStatus = true;
        for (DynamicObject entryObj : entryColl) {
            String propDataValue = entryObj.getString("propdatavalue");
            // Unlike the save flow, a blank value here is an error; so is a missing property in
            // the next check.
            if (SWCStringUtils.isEmpty(propDataValue) || SWCStringUtils.isEmpty(propDataValue.trim())) {
                String errorMsg =
                    ResManager.loadKDString("请填写完整业务项目属性及属性值。", "RecurBizDataValidator_8",
                        "swc-hsas-opplugin", new Object[0]);
                this.addMessage(dataEntity, errorMsg, ErrorLevel.FatalError);
                checkStatus = false;
                continue;
            } else {
                propDataValue = propDataValue.trim();
            }
            DynamicObject bizItemPropObj = entryObj.getDynamicObject("bizitemprop");
            if (SWCObjectUtils.isEmpty(bizItemPropObj)) {
                String errorMsg =
                    ResManager.loadKDString("请填写完整业务项目属性及属性值。", "RecurBizDataValidator_8",
                        "swc-hsas-opplugin", new Object[0]);
                this.addMessage(dataEntity, errorMsg, ErrorLevel.FatalError);
                checkStatus = false;
                continue;
            }
            Long bizItemProp = bizItemPropObj.getLong("id");
            // An entry whose property is not associated with the item fails without any
            // type-specific check.
            if (!bizItemPropSet.contains(bizItemProp)) {
                String errorMsg =
                    ResManager.loadKDString("当前项目未关联项目扩展属性。", "RecurBizDataValidator_9",
                        "swc-hsas-opplugin", new Object[0]);
                this.addMessage(dataEntity, errorMsg, ErrorLevel.FatalError);
                checkStatus = false;
                continue;
            }

            long dataTypeId = bizItemPropObj.getLong("datatype.id");
            if (dataTypeId == 1030L) {
                if (!checkPropTextValue(dataEntity, propDataValue, bizItemPropObj)) {
                    // 若为false,表示文本长度检验失败
                    checkStatus = false;
                    continue;
                }
            } else if (dataTypeId == 1010L) {
                // 验证最大最小值
                try {
                    // This uses the same parse and nested format and range check as the save flow,
                    // but a failure reports the import-specific numeric format message.
                    BigDecimal propDataValueDecimal = new BigDecimal(propDataValue);
                    if (!checkPropMaxValAndMinVal(dataEntity, bizItemPropObj, propDataValueDecimal, propDataValue)) {
                        checkStatus = false;
                    }
                } catch (Exception e) {
                    checkStatus = false;
                    String errorMsg =
                        // 项目属性格式要求为“数值”格式，属性值格式不符合格式要求。
                        ResManager.loadKDString("项目属性格式要求为“数值”格式，属性值格式不符合格式要求。",
                            "RecurBizDataValidator_10", "swc-hsas-opplugin", new Object[0]);
                    errorMsg = MessageFormat.format(errorMsg, bizItemPropObj.getString("name"));
                    this.addMessage(dataEntity, errorMsg, ErrorLevel.FatalError);
                }
            } else if (dataTypeId == 1050L) {
                try {
                    // A value failing the format test gets the import-specific date message, which
                    // includes a sample of the expected form, and its range check is skipped.
                    boolean isMatch = SWCDateTimeUtils.validDateEffecitive(propDataValue);
                    if (!isMatch) {
                        checkStatus = false;
                        String errorMsg =
                            // 项目属性格式要求为“日期”格式，属性值格式不符合格式要求。
                            ResManager.loadKDString("项目属性格式要求为“日期”格式，属性值格式不符合格式要求，格式要求示例：2022-12-31。",
                                "RecurBizDataValidator_11", "swc-hsas-opplugin", new Object[0]);
                        errorMsg = MessageFormat.format(errorMsg, bizItemPropObj.getString("name"));
                        this.addMessage(dataEntity, errorMsg, ErrorLevel.FatalError);
                        continue;
                    }
                    // 校验最大最小时间
                    Date propDateVal = SWCDateTimeUtils.parseDate(propDataValue, "yyyy-MM-dd");
                    if (!checkPropDateValue(dataEntity, bizItemPropObj, propDateVal)) {
                        checkStatus = false;
                    }
                } catch (ParseException e) {
                    checkStatus = false;
                    String errorMsg =
                        // 项目属性格式要求为“日期”格式，属性值格式不符合格式要求。
                        ResManager.loadKDString("项目属性格式要求为“日期”格式，属性值格式不符合格式要求，格式要求示例：2022-12-31。",
                            "RecurBizDataValidator_11", "swc-hsas-opplugin", new Object[0]);
                    errorMsg = MessageFormat.format(errorMsg, bizItemPropObj.getString("name"));
                    this.addMessage(dataEntity, errorMsg, ErrorLevel.FatalError);
                }
            } else {
                // Data types other than text, numeric and date carry no property rule.
                continue;
            }
        }
        // Duplicate detection runs after all entries are checked. Non-zero property ids go into a
        // set, and a set size different from the entry count is reported. Example: entries with
        // ids 5, 5 and 7 give a set of 2 against 3 entries, so the record fails with the duplicate
        // message.
        Set<Long> cacheRecurBizItemPropIdSet = new HashSet<Long>(16);
        for (DynamicObject entryObj : entryColl) {
            Long bizItemProp = entryObj.getLong("bizitemprop.id");
            if (bizItemProp != null && bizItemProp != 0) {
                cacheRecurBizItemPropIdSet.add(bizItemProp);
            }
        }
        if (cacheRecurBizItemPropIdSet.size() > 0 && cacheRecurBizItemPropIdSet.size() != entryColl.size()) {
            String errorMsg =
                ResManager.loadKDString("业务项目属性重复。", "RecurBizDataValidator_12",
                    "swc-hsas-opplugin", new Object[0]);
            this.addMessage(dataEntity, errorMsg, ErrorLevel.FatalError);
            // A duplicate result overrides checkStatus and returns false at once.
            return false;
        }
        return checkStatus;
    }

    /**
     * 校验导入时的数据值
     * 
     * @param dataEntity
     * @param bizItem
     * @param employeeName
     * @param bizItemName
     * @return true-通过 false-不通过
     */
    private boolean checkImportValue(ExtendedDataEntity dataEntity, DynamicObject bizItem, String employeeName,
        String bizItemName) {
        // This flow always works from the text datavalue, whatever the item's data type.
        DynamicObject data = dataEntity.getDataEntity();
        String strValue = data.getString("datavalue");
        // An empty value is rejected before the data type is looked at.
        if (SWCStringUtils.isEmpty(strValue)) {
            // {0}：“{1}”的值不可为空。
            String errorMsg =
                ResManager.loadKDString("{0}：“{1}”的值不可为空。",
                    "BizDataValidator_2", "swc-hsas-opplugin", new Object[0]);
            errorMsg = MessageFormat.format(errorMsg, employeeName, bizItemName);
            this.addMessage(dataEntity, errorMsg, ErrorLevel.FatalError);
            return false;
        }
        // The item's data type picks the branch; types other than 1030, 1010, 1020 and 1050 pass
        // once the value is non-empty.
        long dataTypeId = bizItem.getLong("datatype.id");
        // 文本类型校验长度
        if (dataTypeId == 1030L) {
            if (!checkTextValue(dataEntity, strValue, employeeName, bizItem)) {
                return false;
            }
        } else if (dataTypeId == 1010L || dataTypeId == 1020L) {
            // 1010 and 1020 share the numeric parse. The parsed value then goes either to the
            // currency checks or to the range and scale checks.
            BigDecimal value = null;
            try {
                value = new BigDecimal(strValue);
            } catch (Exception e) {
                // {0}：“{1}”的值不合法。
                String errorMsg =
                    ResManager.loadKDString("{0}：“{1}”的值不合法。",
                        "BizDataValidator_01", "swc-hsas-opplugin", new Object[0]);
                errorMsg = MessageFormat.format(errorMsg, employeeName, bizItemName);
                this.addMessage(dataEntity, errorMsg, ErrorLevel.FatalError);
                return false;
            }

            // 若是金额数据类型，在此处多校验币种
            if (dataTypeId == 1020L) {
                // checkCurrency must run first: it rejects a record without a currency, and
                // checkAmountAccuracy reads the currency's amtprecision without a null check.
                if (!checkCurrency(dataEntity, employeeName, data, bizItem, bizItemName)) {
                    return false;
                }
                if (!checkAmountAccuracy(dataEntity, employeeName, data, value)) {
                    return false;
                }

            } else {
                // 校验最大最小值
                if (!checkMaxValAndMinVal(dataEntity, employeeName, data, bizItem, bizItemName, value)) {
                    return false;
                }

                // The scale check runs only after the range check passes, so an out-of-range value
                // reports just the range message.
                if (!checkDecimalAccuracy(dataEntity, employeeName, bizItem, bizItemName, value)) {
                    return false;
                }
            }
        } else if (dataTypeId == 1050L) {
            Date value = null;
            try {
                // The format is tested first, so text that the parser might still accept is
                // rejected here when it does not match the expected date form.
                boolean isMatch = SWCDateTimeUtils.validDateEffecitive(strValue);
                if (!isMatch) {
                    // {0}：“{1}”的值不合法。
                    String errorMsg =
                        ResManager.loadKDString("{0}：“{1}”的值不合法。",
                            "BizDataValidator_01", "swc-hsas-opplugin", new Object[0]);
                    errorMsg = MessageFormat.format(errorMsg, employeeName, bizItemName);
                    this.addMessage(dataEntity, errorMsg, ErrorLevel.FatalError);
                    return false;
                }

                // The parsed date is written back to datavalue in yyyy-MM-dd form before the range
                // check runs.
                value = SWCDateTimeUtils.parseDate(strValue);
                data.set("datavalue", SWCDateTimeUtils.format(value, "yyyy-MM-dd"));
            } catch (ParseException e) {
                // {0}：“{1}”的值不合法。
                String errorMsg =
                    ResManager.loadKDString("{0}：“{1}”的值不合法。",
                        "BizDataValidator_01", "swc-hsas-opplugin", new Object[0]);
                errorMsg = MessageFormat.format(errorMsg, employeeName, bizItemName);
                this.addMessage(dataEntity, errorMsg, ErrorLevel.FatalError);
                return false;
            }
            // The parsed date is passed in, so checkDateValue skips its own text fallback and
            // checks only the range.
            if (!checkDateValue(dataEntity, employeeName, data, bizItem, value)) {
                return false;
            }
        }
        return true;
    }

    /***
     * 校验小数精度
     * 
     * @param dataEntity
     * @param employeeName
     * @param bizItem
     * @param bizItemName
     * @param value
     * @return
     */
    private boolean checkDecimalAccuracy(ExtendedDataEntity dataEntity, String employeeName, DynamicObject bizItem,
        String bizItemName, BigDecimal value) {
        // The decimal limit comes from the item's scalelimit and is shown in the message.
        int scalelimit = bizItem.getInt("scalelimit");
        // scale() counts trailing zeros as written: 1.500 has scale 3 and fails a limit of 2,
        // while 1.5 passes.
        int scale = value.scale();
        if (scale > scalelimit) {
            String errorMsg = ResManager.loadKDString("{0}：值需在数据精度要求“{1}位小数”内。",
                "RecurBizDataValidator_2", "swc-hsas-opplugin", new Object[0]);
            errorMsg = MessageFormat.format(errorMsg, employeeName, scalelimit);
            this.addMessage(dataEntity, errorMsg, ErrorLevel.FatalError);
            return false;
        }
        return true;
    }

    /**
     * 校验金额精度
     * 
     * @param dataEntity
     * @param employeeName
     * @param data
     * @param value
     * @return
     */
    private boolean checkAmountAccuracy(ExtendedDataEntity dataEntity, String employeeName, DynamicObject data,
        BigDecimal value) {

        DynamicObject usedCurrency = data.getDynamicObject("currency");

        // The precision comes from the currency chosen on the record, not from the item.
        int amtprecision = usedCurrency.getInt("amtprecision");
        // Trailing zeros are stripped first, so 12.300 counts as scale 1 and passes an
        // amtprecision of 2, while 12.345 has scale 3 and fails.
        int scale = value.stripTrailingZeros().scale();
        if (scale > amtprecision) {

            String errorMsg = ResManager.loadKDString("{0}：值需在数据精度要求“{1}位小数”内。",
                "RecurBizDataValidator_2", "swc-hsas-opplugin", new Object[0]);
            errorMsg = MessageFormat.format(errorMsg, employeeName, amtprecision);
            this.addMessage(dataEntity, errorMsg, ErrorLevel.FatalError);
            return false;

        }

        return true;
    }

    /**
     * 导入时校验业务项目
     * 
     * @param dataEntity
     * @param bizItem
     * @param employeeName
     * @param bizItemName
     * @return true-通过 false-不通过
     */
    private boolean checkBizItem(ExtendedDataEntity dataEntity, DynamicObject bizItem, String employeeName,
        String bizItemName) {
        // An empty or missing cycle counts as recurring. Only the exact string "0" marks the item
        // as non-recurring and rejects it on this flow.
        String cycle = bizItem.getString("cycle");
        boolean isRecur = true;
        if (SWCStringUtils.isNotEmpty(cycle)) {
            // 周期为"0"表示非循环
            isRecur = cycle.equals("0") ? false : true;
        }
        if (!isRecur) {
            // {0}：“{1}”为非循环业务项目，请在非循环业务数据列表中操作导入。
            String errorMsg =
                ResManager.loadKDString("{0}：“{1}”为非循环业务项目，请在非循环业务数据列表中操作导入。",
                    "BizDataValidator_30", "swc-hsas-opplugin", new Object[0]);
            errorMsg = MessageFormat.format(errorMsg, employeeName, bizItemName);
            this.addMessage(dataEntity, errorMsg, ErrorLevel.FatalError);
            return false;
        }
        return true;
    }
}
