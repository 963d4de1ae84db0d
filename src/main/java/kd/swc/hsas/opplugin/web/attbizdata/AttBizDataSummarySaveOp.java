/*
 * Prepares business-data records for a save, or a list-driven submit, by filling the fields they
 * derive from other data. beforeExecuteOperationTransaction filters the operation and sets missing
 * identify numbers from the hsbs service, then missing unique codes, then the employee number and
 * assignment. It next calls doSaveAttBizData, which sends each record with its business item to
 * setSaveData for value conversion, and then formateDate for the start and end dates. The
 * importtype and isListOp option variables select the conversion branch, and the fields read must
 * be loaded through onPreparePropertys.
 */
package kd.swc.hsas.opplugin.web.attbizdata;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.ParseException;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.swc.hsas.common.utils.BizDataUniqueCodeUtils;
import kd.swc.hsas.opplugin.validator.attbizdata.AttBizDataSummaryValidator;
import kd.swc.hsas.opplugin.validator.attbizdata.AttBizDataValidator;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCMServiceUtils;
import kd.swc.hsbp.common.util.SWCObjectUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.opplugin.web.SWCDataBaseOp;

import org.apache.commons.lang.exception.ExceptionUtils;

/**
* <p>拓展单表-单头</p>业务数据保存操作
 */
public final class AttBizDataSummarySaveOp extends SWCDataBaseOp {

    /**
     * Logger written to only on a date parse or format failure, right before the failure is
     * rethrown.
     */
    private static final Log LOGGER = LogFactory.getLog(AttBizDataSummarySaveOp.class);

    /**
     * Code prefix passed to the hsbs getBizDataCodes call.
     */
    private static final String CODE_PRE_FIX = "HSAS";

    /**
     * The save steps read only loaded fields. Examples are attbizitem.datatype.id and scalelimit
     * for setSaveData, currency.amtprecision for rounding 1020 values, billstatus, and
     * empposorgrel.assignment for the assignment field.
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {

        e.getFieldKeys().add("identifynumber");
        // 业务属性
        e.getFieldKeys().add("attbizitem");
        e.getFieldKeys().add("attbizitem.isminvalnull");
        e.getFieldKeys().add("attbizitem.ismaxvalnull");
        e.getFieldKeys().add("attbizitem.ctrlstrategy");
        e.getFieldKeys().add("attbizitem.datatype.id");
        e.getFieldKeys().add("attbizitem.scalelimit");

        // 员工
        e.getFieldKeys().add("employee");
        e.getFieldKeys().add("empposorgrel");
        e.getFieldKeys().add("empposorgrel.employee.name");

        e.getFieldKeys().add("adminorg");

        // 唯一标识
        e.getFieldKeys().add("bizuniquecode");
        // 时间区间
        e.getFieldKeys().add("attstartdate");
        e.getFieldKeys().add("attenddate");
        e.getFieldKeys().add("currency");
        e.getFieldKeys().add("currency.amtprecision");
        e.getFieldKeys().add("billstatus");

        // 单据来源
        e.getFieldKeys().add("datasource");
        // 使用次数
        e.getFieldKeys().add("usagecount");
        // 计次
        e.getFieldKeys().add("nocounttimes");
        e.getFieldKeys().add("empposorgrel.assignment");

    }

    /**
     * The shared business-data validator is added before the summary validator.
     */
    @Override
    public void onAddValidators(AddValidatorsEventArgs args) {

        // 业务数据校验
        args.addValidator(new AttBizDataValidator());
        // 拓展单据校验器
        args.addValidator(new AttBizDataSummaryValidator());

    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        String operationKey = e.getOperationKey();
        DynamicObject[] dataEntities = e.getDataEntities();
        // Stops on an empty batch, so the code service is never called with a count of zero.
        if (dataEntities.length <= 0) {
            return;
        }
        Map<String, String> variables = this.getOption().getVariables();
        // 导入执行save，列表保存执行submit
        if ("save".equals(operationKey)
                || "submit".equals(operationKey)) {
            // Submit continues only if isListOp exists and is not "true": "false" continues, while
            // absent or "true" returns untouched. Save is never filtered here.
            if ("submit".equals(operationKey)
                    && (!getOption().containsVariable("isListOp")
                    || Boolean.TRUE.toString().equals(variables.get("isListOp")))) {
                return;
            }
            // The service returns as many codes as there are records, and code i fills record i
            // only when its identifynumber is empty; leftover codes are discarded.
            List<String> bizDataCodeList = (List<String>) SWCMServiceUtils.invokeSWCService("hsbs",
                    "IHSBSBizDataCodeService", "getBizDataCodes", new Object[]{CODE_PRE_FIX, dataEntities.length});
            for (int i = 0; i < dataEntities.length; i++) {
                DynamicObject dataEntity = dataEntities[i];
                String identifynumber = dataEntity.getString("identifynumber");
                if (SWCStringUtils.isEmpty(identifynumber)) {
                    identifynumber = bizDataCodeList.get(i);
                    dataEntity.set("identifynumber", identifynumber);
                }

                // This must follow the identify number step, since the unique code combines that
                // number with the item id. It is skipped when the id is 0 or a bizuniquecode
                // already exists.
                long attBizItemId = dataEntity.getLong("attbizitem.id");
                String bizuniquecode = dataEntity.getString("bizuniquecode");
                if (attBizItemId != 0 && SWCStringUtils.isEmpty(bizuniquecode)) {
                    // 设置业务数据唯一确定编码
                    String bizDataUniqueCode =
                            BizDataUniqueCodeUtils.getBizDataUniqueCode(identifynumber, attBizItemId);
                    dataEntity.set("bizuniquecode", bizDataUniqueCode);
                }

                // empnumber is set only if employee holds an object; assignment is always replaced
                // from empposorgrel.assignment.
                if (dataEntity.get("employee") instanceof DynamicObject) {
                    dataEntity.set("empnumber", dataEntity.get("employee.empnumber"));
                }
                dataEntity.set("assignment", dataEntity.get("empposorgrel.assignment"));
            }
            // Typed values are set before the dates are normalized, and the two steps touch
            // separate fields.
            doSaveAttBizData(dataEntities);
            formateDate(dataEntities);
        }
    }

    /**
     * Runs each non-null start and end date through SWCDateTimeUtils with the yyyy-MM-dd pattern
     * and stores the result. A ParseException is logged and rethrown as KDBizException carrying
     * the full stack trace, so later records are not reached.
     */
    private void formateDate(DynamicObject[] dynamicObjects) {
        for (DynamicObject dynamicObject : dynamicObjects) {
            Date attStartDate = dynamicObject.getDate("attstartdate");
            Date attEndDate = dynamicObject.getDate("attenddate");
            if (attStartDate != null) {
                try {
                    attStartDate = SWCDateTimeUtils.formatDateToDate(attStartDate, "yyyy-MM-dd");
                } catch (ParseException e) {
                    LOGGER.error("AttBizDataSaveOp attStartDate formate error!");
                    throw new KDBizException(ExceptionUtils.getFullStackTrace(e));
                }
                dynamicObject.set("attstartdate", attStartDate);
            }
            if (attEndDate != null) {
                try {
                    attEndDate = SWCDateTimeUtils.formatDateToDate(attEndDate, "yyyy-MM-dd");
                } catch (ParseException e) {
                    LOGGER.error("AttBizDataSaveOp attEndDate formate error!");
                    throw new KDBizException(ExceptionUtils.getFullStackTrace(e));
                }
                dynamicObject.set("attenddate", attEndDate);
            }
        }

    }

    /**
     * Defaults an empty datasource to "1" and reads importtype and isListOp for each record before
     * calling setSaveData with its attbizitem.
     */
    private void doSaveAttBizData(DynamicObject[] dataEntities) {
        for (DynamicObject data : dataEntities) {
            DynamicObject bizItem = data.getDynamicObject("attbizitem");
            if (SWCStringUtils.isEmpty(data.getString("datasource"))) {
                data.set("datasource", "1");// 存量数据 均为手工添加
            }
            // 判断当前单据是否是导入生成的

            boolean isImport = getOption().containsVariable("importtype");
            // A null isListOp rules out the batch branch in setSaveData. importtype counts as set
            // as soon as it is present.
            String isListOp = null;
            if (getOption().containsVariable("isListOp")) {
                isListOp = (String) getOption().getVariables().get("isListOp");
            }
            setSaveData(data, bizItem, isImport, isListOp);
        }
    }

    /**
     * Picks a branch from the flags. Not import with isListOp "false" gives batch maintenance,
     * import gives text-driven conversion, and any other combination changes nothing.
     */
    private void setSaveData(DynamicObject data, DynamicObject attBizItem, boolean isImport, String isListOp) {
        // No item means no data type id, so the record keeps its fields.
        if (attBizItem == null) {
            return;
        }
        String textValue = null;
        Object value = null;
        long dataTypeId = attBizItem.getLong("datatype.id");
        // 批量维护
        if (!isImport && isListOp != null && StringUtils.equals(isListOp, Boolean.FALSE.toString())) {
            // Batch branch: 1030 takes inputtextvalue as the text, and 1050 stores inputdatevalue
            // in datevalue and formats it yyyy-MM-dd. Other ids outside 1010/1020 write a null
            // textvalue.
            if (dataTypeId == 1030L) {
                textValue = data.getString("inputtextvalue");
            } else if (dataTypeId == 1050L) {
                value = data.getDate("inputdatevalue");
                data.set("datevalue", value);
                textValue =
                        SWCDateTimeUtils.format((Date) value, "yyyy-MM-dd");
            } else if (dataTypeId == 1010L || dataTypeId == 1020L) {
                // 根据小数位数四舍五入
                value = data.getBigDecimal("inputdecimalvalue");
                // For 1020 scalelimit is replaced by currency.amtprecision, and the scale stays 10
                // only when the limit is empty. Example: 7.125 with scalelimit 2 becomes 7.13
                // under HALF_UP, with text "7.13".
                Object scalelimit = attBizItem.get("scalelimit");
                if (dataTypeId == 1020L) {
                    scalelimit = data.getInt("currency.amtprecision");
                }
                int scale = 10;
                if (!SWCObjectUtils.isEmpty(scalelimit)) {
                    scale = Integer.parseInt(String.valueOf(scalelimit));
                }
                value = ((BigDecimal) value).setScale(scale, RoundingMode.HALF_UP);
                // Amounts (1020) land in amountvalue and other numbers in decimalvalue. The plain
                // string keeps the text free of exponents, so 5E+2 at scale 1 reads "500.0".
                if (dataTypeId == 1020L) {
                    data.set("amountvalue", value);
                } else {
                    data.set("decimalvalue", value);
                }

                textValue = ((BigDecimal) value).toPlainString();
            }
            data.set("textvalue", textValue);
        } else if (isImport) {
            // 根据导入的文本值构造
            textValue = data.getString("inputtextvalue");
            // Import branch: the text is taken as imported, and for 1050 it is parsed as
            // yyyy-MM-dd, with any failure logged and thrown as KDBizException.
            if (dataTypeId == 1050L) {
                try {
                    value = SWCDateTimeUtils.parseDate(textValue, "yyyy-MM-dd");
                } catch (Exception exception) {
                    LOGGER.error("parse date value error", exception);
                    throw new KDBizException(ExceptionUtils.getFullStackTrace(exception));
                }
                data.set("datevalue", value);
            } else if (dataTypeId == 1010L || dataTypeId == 1020L) {
                // 根据小数位数四舍五入
                value = new BigDecimal(textValue);
                // The default of 10 is replaced first by scalelimit, and then, for 1020, by the
                // currency precision. Example: "0.005" with amtprecision 2 rounds to 0.01 in
                // amountvalue.
                Object scalelimit = attBizItem.get("scalelimit");
                int scale = 10;
                if (!SWCObjectUtils.isEmpty(scalelimit)) {
                    scale = Integer.parseInt(String.valueOf(scalelimit));
                }
                if (dataTypeId == 1020L) {
                    scale = data.getInt("currency.amtprecision");
                }
                value = ((BigDecimal) value).setScale(scale, RoundingMode.HALF_UP);
                if (dataTypeId == 1020L) {
                    data.set("amountvalue", value);
                } else {
                    data.set("decimalvalue", value);
                }

                textValue = ((BigDecimal) value).toPlainString();
            }

            // Every imported type except 1020 has its currency cleared before textvalue is written
            // from the input or the rounded value.
            if (dataTypeId != 1020L) {
                data.set("currency", null);
            }
            data.set("textvalue", textValue);
        }

    }

}
