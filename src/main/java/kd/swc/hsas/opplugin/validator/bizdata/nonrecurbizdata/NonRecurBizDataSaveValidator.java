/*
 * Validates non-recurring business data records before they are saved, one record at a time. It
 * first rejects a record whose business item is recurring. It then checks the value against the
 * rules for the item's data type: text length, decimal range and scale, date range, or currency
 * and amount precision. Last, it checks that the start date is not after the end date. Each
 * failure adds a FatalError message to that record, and the first failed check stops the remaining
 * checks for it.
 */
package kd.swc.hsas.opplugin.validator.bizdata.nonrecurbizdata;

import java.math.BigDecimal;
import java.text.MessageFormat;
import java.text.ParseException;
import java.util.ArrayList;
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
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.swc.hsas.common.utils.BaseResult;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCObjectUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.opplugin.validator.SWCDataBaseValidator;

/**
 * Methods called through this but not declared here, such as getDataEntities, getOption and
 * addMessage, come from SWCDataBaseValidator.
 */
public class NonRecurBizDataSaveValidator extends SWCDataBaseValidator {

    private static final Log log = LogFactory.getLog(NonRecurBizDataSaveValidator.class);

    @Override
    public void validate() {
        // Takes every entity in the current operation and runs the save rules on each of them.
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        saveValidator(dataEntities);
    }

    /**
     * 保存校验
     */
    private void saveValidator(ExtendedDataEntity[] dataEntities) {
        // The flag is true when the operation's variables have no "isImport" key. When it is true,
        // decimal and date values are parsed from the datavalue text. When it is false, they are
        // read from the typed decimalvalue and datevalue fields.
        Map<String, String> variables = this.getOption().getVariables();
        //不是导入操作
        Boolean isImport = !variables.containsKey("isImport");
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject data = dataEntity.getDataEntity();
            // The employee and item names are read once here and used only to fill the {0} and {1}
            // placeholders of error messages.
            String employeeName = data.getString("employee.name");
            String bizItemName = data.getString("bizitem.name");
            // The date-order check runs only when every value check has passed, so a record gets
            // at most one message from this loop.
            if (checkSaveValue(dataEntity, data, employeeName, bizItemName, isImport)) {
                // 3.3 校验生效日期不能＞失效日期
                checkEffectiveDate(dataEntity, employeeName, bizItemName);
            }
        }
    }

    /**
     * 校验薪资档案的算发薪管理组织在权限之内
     */
    private boolean checkSalaryFileOrg(ExtendedDataEntity dataEntity, DynamicObject data, Set<Long> permOrgSet) {
        // The record's payroll organisation id is compared with the set of organisations the user
        // may access. Any id not in the set is rejected.
        Long orgId = data.getLong("salaryfile.org.id");
        String errorMsg = "";
        if (!permOrgSet.contains(orgId)) {
            errorMsg = ResManager.loadKDString("该薪资档案的算发薪管理组织不在用户权限下。", "NonRecurBizDataValidator_0",
                    "swc-hsas-opplugin");
            this.addMessage(dataEntity, errorMsg, ErrorLevel.FatalError);
            return false;
        }
        return true;
    }

    /**
     * Returns true when the record may proceed. A record with no business item, or whose item data
     * type matches none of the four branches, passes without any value check.
     */
    private boolean checkSaveValue(ExtendedDataEntity dataEntity, DynamicObject data, String employeeName,
                                   String bizItemName, Boolean isImport) {
        //业务项目
        DynamicObject bizItem = data.getDynamicObject("bizitem");
        if (SWCObjectUtils.isEmpty(bizItem)) {
            return true;
        }
        //3.1 校验业务项目是否为循环项目
        if (!this.checkBizItem(dataEntity, bizItem, employeeName, bizItemName)) {
            return false;
        }
        // The branches below each get the value first and then check it. A failed get has already
        // added its own message, so the method just returns false.
        long dataTypeId = bizItem.getLong("datatype.id");
        //文本
        if (dataTypeId == 1030L) {
            //校验数据值
            BaseResult<String> result = this.getValueString(dataEntity, employeeName, bizItemName);
            if (!result.isSuccess()) {
                return false;
            }
            String value = result.getData();
            //3.3 校验数据长度,数据值不能超过业务项目的数据长度
            if (!this.checkTextValue(dataEntity, value, employeeName, bizItem)) {
                return false;
            }

            //小数
        } else if (dataTypeId == 1010L) {
            //校验数据值
            BaseResult<BigDecimal> result = this.getValueDecimal(dataEntity, employeeName, bizItemName, isImport);
            if (!result.isSuccess()) {
                return false;
            }
            // For the decimal type, the range check runs before the scale check. A value such as
            // 3.456 against a maximum of 2 is therefore reported as out of range, not as too
            // precise.
            BigDecimal value = result.getData();
            //3.2 校验最大、最小值，数据值小于最小值或大于最大值都要提示
            if (!this.checkMaxValAndMinVal(dataEntity, employeeName, bizItem, bizItemName, value)) {
                return false;
            }

            //3.4 校验小数精确度,数据值小数点后位数不能超过业务项目的小数精确度
            if (!this.checkDecimalAccuracy(dataEntity, employeeName, bizItem, bizItemName, value)) {
                return false;
            }

            //日期
        } else if (dataTypeId == 1050L) {
            // The date value may have been rewritten into datavalue as yyyy-MM-dd by getValueDate
            // before the range check runs.
            BaseResult<Date> result = this.getValueDate(dataEntity, employeeName, bizItemName, isImport);
            if (!result.isSuccess()) {
                return false;
            }
            Date value = result.getData();
            //3.5 校验日期值需在业务项目的日期范围内
            if (!this.checkDateValue(dataEntity, employeeName, data, bizItem, value)) {
                return false;
            }

            //金额
        } else if (dataTypeId == 1020L) {
            //3.6 校验币种是否必填，不能为空
            if (!this.checkCurrency(dataEntity, employeeName, data, bizItem, bizItemName)) {
                return false;
            }
            //校验数据值
            BaseResult<BigDecimal> result = this.getValueDecimal(dataEntity, employeeName, bizItemName, isImport);
            if (!result.isSuccess()) {
                return false;
            }
            BigDecimal value = result.getData();
            //3.7 校验金额精确度,数据值小数点后位数不能超过币种上金额的精确度
            if (!this.checkAmountAccuracy(dataEntity, employeeName, data, value)) {
                return false;
            }
        }
        // Reached only when every check for the matched data type has passed.
        return true;
    }

    /**
     * 校验币种
     */
    private boolean checkCurrency(ExtendedDataEntity dataEntity, String personName, DynamicObject data,
                                  DynamicObject bizItem, String bizItemName) {
        // A missing currency is always an error for amount items, even when the item allows no
        // particular currency.
        DynamicObject usedCurrency = data.getDynamicObject("currency");
        if (usedCurrency == null) {
            // {0}的{1}数据类型为金额，必需填写“币种.货币代码”。
            String errorMsg = ResManager.loadKDString("{0}的{1}数据类型为金额，必需填写“币种.货币代码”。", "NonRecurBizDataValidator_23",
                    "swc-hsas-opplugin");
            errorMsg = MessageFormat.format(errorMsg, personName, bizItemName);
            this.addMessage(dataEntity, errorMsg, ErrorLevel.FatalError);
            return false;
        }
        // The allowed currencies are indexed by the id of their fbasedataid base data. If the same
        // currency appears twice, it collapses to a single key.
        DynamicObjectCollection currencys = bizItem.getDynamicObjectCollection("currency");
        Map<Long, DynamicObject> currencyMap = new HashMap<>(currencys.size());
        for (DynamicObject currency : currencys) {
            currencyMap.put(currency.getDynamicObject("fbasedataid").getLong("id"), currency);
        }
        // An empty list of allowed currencies means any chosen currency is accepted.
        if (currencys.size() > 0) {
            boolean isMatch = currencyMap.containsKey(usedCurrency.getLong("id"));
            if (!isMatch) {
                // {0}的“{1}”币种必须根据业务项目中可输入币种进行选择。
                String errorMsg = ResManager.loadKDString("{0}的“{1}”币种必须根据业务项目中可输入币种进行选择。", "NonRecurBizDataValidator_24",
                        "swc-hsas-opplugin");
                errorMsg = MessageFormat.format(errorMsg, personName, bizItemName);
                this.addMessage(dataEntity, errorMsg, ErrorLevel.FatalError);
                return false;
            }
        }
        return true;
    }

    /**
     * 校验金额精度
     */
    private boolean checkAmountAccuracy(ExtendedDataEntity dataEntity, String personName, DynamicObject data,
                                        BigDecimal value) {
        // This runs only after checkCurrency has passed, so the currency here is known to be
        // non-null.
        DynamicObject usedCurrency = data.getDynamicObject("currency");
        int amtprecision = usedCurrency.getInt("amtprecision");
        // Trailing zeros are stripped before the scale is measured. For example, 12.500 becomes
        // 12.5 with scale 1, which passes when amtprecision is 2, while 12.345 has scale 3 and
        // fails. Whole numbers such as 100 become 1E+2 with a negative scale, so they pass any
        // non-negative precision.
        int scale = value.stripTrailingZeros().scale();
        if (scale > amtprecision) {
            // {0}：值需在数据精度要求“{1}位小数”内。
            String errorMsg = ResManager.loadKDString("{0}：值需在数据精度要求“{1}位小数”内。", "NonRecurBizDataValidator_04",
                    "swc-hsas-opplugin");
            errorMsg = MessageFormat.format(errorMsg, personName, amtprecision);
            this.addMessage(dataEntity, errorMsg, ErrorLevel.FatalError);
            return false;
        }
        return true;
    }

    /**
     * 校验最大值和最小值
     */
    private boolean checkMaxValAndMinVal(ExtendedDataEntity dataEntity, String personName, DynamicObject bizItem,
                                         String bizItemName, BigDecimal value) {
        // A null value, or one equal to BigDecimal.ZERO, is re-read from the datavalue text.
        // BigDecimal.equals also compares scale, so 0.00 is not re-read. For example, if
        // decimalvalue is 0 and datavalue is "5", the range is checked against 5.
        if (value == null || value.equals(BigDecimal.ZERO)) {
            DynamicObject data = dataEntity.getDataEntity();
            String dataStr = data.getString("datavalue");
            try {
                value = new BigDecimal(dataStr);
            } catch (Exception e) {
                //{0}：“{1}”的值不合法。
                String errorMsg = ResManager.loadKDString("{0}：“{1}”的值不合法。",
                        "BizDataValidator_01", "swc-hsas-opplugin");
                // This error message takes the employee name from salaryfile.employee.name, not
                // from the personName parameter that the other messages use.
                String employeeName = data.getString("salaryfile.employee.name");
                errorMsg = MessageFormat.format(errorMsg, employeeName, bizItemName);
                this.addMessage(dataEntity, errorMsg, ErrorLevel.FatalError);
                return false;
            }
        }

        BigDecimal minValue = bizItem.getBigDecimal("minvalue");
        BigDecimal maxValue = bizItem.getBigDecimal("maxvalue");
        // The two flags choose which bounds apply. When a flag is true, that bound is ignored,
        // whatever value it holds.
        Boolean isMinValNull = bizItem.getBoolean("isminvalnull");
        boolean isMaxValNull = bizItem.getBoolean("ismaxvalnull");
        String errorMsg = ResManager.loadKDString("{0}：“{1}”的值需在业务项目的最大最小值范围内。",
                "NonRecurBizDataValidator_05", "swc-hsas-opplugin");
        // The error text is first set to the two-sided message and is swapped for a one-sided
        // message when only one bound applies. The message therefore names the bound that was
        // actually checked.
        boolean checkResult;
        if (isMinValNull && isMaxValNull) {
            checkResult = true;
        } else if (isMinValNull) {
            // With only a maximum, the value may equal it. For example, with a maximum of 100, 100
            // passes and 100.01 fails.
            checkResult = maxValue.compareTo(value) >= 0;
            errorMsg = ResManager.loadKDString("{0}：“{1}”的值需≤业务项目的最大值。",
                    "NonRecurBizDataValidator_06", "swc-hsas-opplugin");
        } else if (isMaxValNull) {
            // With only a minimum, the value may equal it. For example, with a minimum of 10, 10
            // passes and 9.99 fails.
            checkResult = minValue.compareTo(value) <= 0;
            errorMsg = ResManager.loadKDString("{0}：“{1}”的值需≥业务项目的最小值。",
                    "NonRecurBizDataValidator_07", "swc-hsas-opplugin");
        } else {
            // Both bounds are inclusive. With min 10 and max 100, both 10 and 100 pass.
            checkResult = minValue.compareTo(value) <= 0 && maxValue.compareTo(value) >= 0;
        }
        if (!checkResult) {
            errorMsg = MessageFormat.format(errorMsg, personName, bizItemName);
            this.addMessage(dataEntity, errorMsg, ErrorLevel.FatalError);
            return false;
        }
        return true;
    }

    /**
     * 校验小数精度
     */
    private boolean checkDecimalAccuracy(ExtendedDataEntity dataEntity, String personName, DynamicObject bizItem,
                                         String bizItemName, BigDecimal value) {
        int scalelimit = bizItem.getInt("scalelimit");
        // The scale is measured after trailing zeros are stripped, as for amounts. With scalelimit
        // 2, 1.230 (scale 2) passes and 1.234 fails.
        int scale = value.stripTrailingZeros().scale();
        if (scale > scalelimit) {
            // {0}：值需在数据精度要求“{1}位小数”内。
            String errorMsg = ResManager.loadKDString("{0}：值需在数据精度要求“{1}位小数”内。",
                    "NonRecurBizDataValidator_08", "swc-hsas-opplugin");
            errorMsg = MessageFormat.format(errorMsg, personName, scalelimit);
            this.addMessage(dataEntity, errorMsg, ErrorLevel.FatalError);
            return false;
        }
        return true;
    }

    /**
     * 校验日期值
     */
    private boolean checkDateValue(ExtendedDataEntity dataEntity, String personName, DynamicObject data,
                                   DynamicObject bizItem, Date value) {
        // The item name used in the message is read from the item itself and not passed in by the
        // caller.
        String bizItemName = bizItem.getString("name");
        Date earliestDate = bizItem.getDate("earliestdate");
        Date lastDate = bizItem.getDate("lastdate");
        // Null bounds mean no limit on that side. The error text is swapped to match the bound
        // that applies, as in the decimal range check.
        boolean checkResult = false;
        String errorMsg = ResManager.loadKDString("{0}：“{1}”的值需在业务项目的日期范围内。",
                "NonRecurBizDataValidator_09", "swc-hsas-opplugin");
        if (earliestDate == null && lastDate == null) {
            checkResult = true;
        } else if (earliestDate == null) {
            // With only a latest date, a value on that same date passes, because only a value
            // strictly after it fails.
            checkResult = !lastDate.before(value);
            errorMsg = ResManager.loadKDString("{0}：“{1}”的值需≤最晚日期。",
                    "NonRecurBizDataValidator_10", "swc-hsas-opplugin");
        } else if (lastDate == null) {
            checkResult = !earliestDate.after(value);
            errorMsg = ResManager.loadKDString("{0}：“{1}”的值需≥最早日期。",
                    "NonRecurBizDataValidator_11", "swc-hsas-opplugin");
        } else {
            // Both ends are inclusive. A value equal to either the earliest or the latest date
            // passes.
            checkResult = !lastDate.before(value) && !earliestDate.after(value);
        }
        if (!checkResult) {
            errorMsg = MessageFormat.format(errorMsg, personName, bizItemName);
            this.addMessage(dataEntity, errorMsg, ErrorLevel.FatalError);
            return false;
        }
        return true;
    }

    /**
     * 校验文本值
     */
    private boolean checkTextValue(ExtendedDataEntity dataEntity, String value, String personName,
                                   DynamicObject bizItem) {
        // The length counts Java chars. With datalength 10, an 11-character value is rejected. The
        // value is non-empty here because getValueString already rejected empty text.
        int dataLength = bizItem.getInt("datalength");
        if (value.length() > dataLength) {
            //{0}：“{1}”的值应小于或等于业务项目的数据长度。
            String errorMsg = ResManager.loadKDString("{0}：“{1}”的值应小于或等于业务项目的数据长度。",
                    "NonRecurBizDataValidator_12", "swc-hsas-opplugin");
            errorMsg = MessageFormat.format(errorMsg, personName, bizItem.getString("name"));
            this.addMessage(dataEntity, errorMsg, ErrorLevel.FatalError);
            return false;
        }
        return true;
    }


    private void importValidator(Set<Long> salaryFileIdSet) {
        List<QFilter> filterList = new ArrayList<>(10);
        filterList.add(new QFilter("id", "in", salaryFileIdSet).and("status", "=", "C"));
        QFilter[] filters = new QFilter[filterList.size()];
        filters = filterList.toArray(filters);

        String checkRightAppId = this.getCheckRightAppId("/UHMBBGZQ65X");
        HasPermOrgResult hasPermOrgResult = SWCPermissionServiceHelper
                .getPermOrgs(checkRightAppId, "hsas_nonrecurbizdata",
                        "47150e89000000ac");

        Set<Long> permOrgSet = new HashSet<>(16);
        if (!hasPermOrgResult.hasAllOrgPerm()) {
            List<Long> permOrgList = hasPermOrgResult.getHasPermOrgs();
            if (permOrgList != null && permOrgList.size() > 0) {
                permOrgSet = permOrgList.stream().collect(Collectors.toSet());
            }
        }

        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject data = dataEntity.getDataEntity();
            // 1.4 校验薪资档案的算发薪管理组织在权限之内
            if (!hasPermOrgResult.hasAllOrgPerm() && !checkSalaryFileOrg(dataEntity, data, permOrgSet)) {
            }
        }
    }

    /**
     * 校验业务项目是否为循环项目
     */
    private boolean checkBizItem(ExtendedDataEntity dataEntity, DynamicObject bizItem, String personName, String bizItemName) {
        // Only a cycle value of exactly "0" marks a non-recurring item. An empty cycle is treated
        // as recurring and rejected, like any other value.
        String cycle = bizItem.getString("cycle");
        boolean isRecur = true;
        if (SWCStringUtils.isNotEmpty(cycle)) {
            isRecur = !cycle.equals("0");
        }
        if (isRecur) {
            // {0}：“{1}”为循环业务项目，请在循环业务数据列表中操作导入。
            String errorMsg = ResManager.loadKDString("{0}：“{1}”为循环业务项目，请在循环业务数据列表中操作导入。",
                    "NonRecurBizDataValidator_14", "swc-hsas-opplugin");
            errorMsg = MessageFormat.format(errorMsg, personName, bizItemName);
            this.addMessage(dataEntity, errorMsg, ErrorLevel.FatalError);
            return false;
        }
        return true;
    }

    /**
     * 获取文本类型业务数据值
     */
    private BaseResult<String> getValueString(ExtendedDataEntity dataEntity, String personName, String bizItemName) {
        // Text values always come from datavalue, whatever the import flag says.
        DynamicObject data = dataEntity.getDataEntity();
        String strValue = data.getString("datavalue");
        // checkValueIsEmpty has already added the message, so the failure result carries no
        // further handling.
        if (checkValueIsEmpty(dataEntity, personName, bizItemName, strValue)) {
            return BaseResult.fail(strValue);
        }
        return BaseResult.success(strValue);
    }

    /**
     * 获取小数和金额类型业务数据值
     */
    private BaseResult<BigDecimal> getValueDecimal(ExtendedDataEntity dataEntity, String personName, String bizItemName,
                                                   Boolean isImport) {
        // When the flag is false, the typed field is returned as is, and no empty or format check
        // runs here. A null or zero is handled later by checkMaxValAndMinVal.
        DynamicObject data = dataEntity.getDataEntity();
        if (!isImport) {
            return BaseResult.success(data.getBigDecimal("decimalvalue"));
        }
        // Otherwise the text must be non-empty and parse as a BigDecimal. Text such as "12a" lands
        // in the catch and yields a failure with null data.
        String strValue = data.getString("datavalue");
        if (checkValueIsEmpty(dataEntity, personName, bizItemName, strValue)) {
            return BaseResult.fail(strValue);
        }
        try {
            BigDecimal value = new BigDecimal(strValue);
            return BaseResult.success(value);
        } catch (Exception e) {
            //{0}：“{1}”的值不合法。
            String errorMsg = ResManager.loadKDString("{0}：“{1}”的值不合法。",
                    "NonRecurBizDataValidator_16", "swc-hsas-opplugin");
            errorMsg = MessageFormat.format(errorMsg, personName, bizItemName);
            this.addMessage(dataEntity, errorMsg, ErrorLevel.FatalError);
            return BaseResult.fail(null);
        }
    }

    /**
     * 校验数据值不为空
     */
    private boolean checkValueIsEmpty(ExtendedDataEntity dataEntity, String personName, String bizItemName, String strValue) {
        // Returns true when the value is empty, after adding the message, so callers treat true as
        // "stop".
        if (SWCStringUtils.isEmpty(strValue)) {
            // {0}：“{1}”的值不可为空。
            String errorMsg = ResManager.loadKDString("{0}：“{1}”的值不可为空。",
                    "NonRecurBizDataValidator_15", "swc-hsas-opplugin");
            errorMsg = MessageFormat.format(errorMsg, personName, bizItemName);
            this.addMessage(dataEntity, errorMsg, ErrorLevel.FatalError);
            return true;
        }
        return false;
    }

    /**
     * 获取日期业务数据值
     */
    private BaseResult<Date> getValueDate(ExtendedDataEntity dataEntity, String personName, String bizItemName, Boolean isImport) {
        DynamicObject data = dataEntity.getDataEntity();
        // As with decimals, the typed date field is trusted when the flag is false, and a null
        // date then reaches checkDateValue unchecked.
        if (!isImport) {
            return BaseResult.success(data.getDate("datevalue"));
        }
        String strValue = data.getString("datavalue");
        if (checkValueIsEmpty(dataEntity, personName, bizItemName, strValue)) {
            return BaseResult.fail(strValue);
        }
        try {
            // The text is first checked with validDateEffecitive. Only text that passes is parsed.
            // A ParseException from parsing is reported with the same message as the failed
            // pre-check.
            if (!SWCDateTimeUtils.validDateEffecitive(strValue)) {
                // {0}：“{1}”的值不合法。
                String errorMsg = ResManager.loadKDString("{0}：“{1}”的值不合法。",
                        "NonRecurBizDataValidator_16", "swc-hsas-opplugin");
                errorMsg = MessageFormat.format(errorMsg, personName, bizItemName);
                this.addMessage(dataEntity, errorMsg, ErrorLevel.FatalError);
                return BaseResult.fail(null);
            }
            Date value = SWCDateTimeUtils.parseDate(strValue);
            // On success, datavalue is overwritten with the parsed date in yyyy-MM-dd form, so the
            // saved text is normalised as a side effect of validation.
            data.set("datavalue", SWCDateTimeUtils.format(value, "yyyy-MM-dd"));
            return BaseResult.success(value);
        } catch (ParseException e) {
            // {0}：“{1}”的值不合法。
            String errorMsg = ResManager.loadKDString("{0}：“{1}”的值不合法。",
                    "NonRecurBizDataValidator_16", "swc-hsas-opplugin");
            errorMsg = MessageFormat.format(errorMsg, personName, bizItemName);
            this.addMessage(dataEntity, errorMsg, ErrorLevel.FatalError);
            return BaseResult.fail(null);
        }
    }

    /**
     * 校验生效日期不能＞失效日期
     */
    private boolean checkEffectiveDate(ExtendedDataEntity dataEntity, String personName, String bizItemName) {
        // The check applies only when an end date is set. A start date equal to the end date
        // passes, and only a start strictly later than the end fails. The boolean result is not
        // used by saveValidator.
        DynamicObject data = dataEntity.getDataEntity();
        Date startDate = data.getDate("startdate");
        Date endDate = data.getDate("enddate");
        if (endDate != null && startDate.after(endDate)) {
            // {0}：“{1}”失效日期需≥生效日期。
            String errorMsg = ResManager.loadKDString("{0}：“{1}”失效日期需≥生效日期。",
                    "NonRecurBizDataValidator_17", "swc-hsas-opplugin");
            errorMsg = MessageFormat.format(errorMsg, personName, bizItemName);
            this.addMessage(dataEntity, errorMsg, ErrorLevel.FatalError);
            return false;
        }
        return true;
    }
}
