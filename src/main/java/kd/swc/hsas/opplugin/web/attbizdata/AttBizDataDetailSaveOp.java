/*
 * Fills derived fields on business-data records before a save, or a list submit, commits them.
 * beforeExecuteOperationTransaction first decides whether the operation is handled. It then gives
 * each record an identify number from the hsbs code service and a unique code, and copies the
 * employee number and assignment. doSaveAttBizData then passes each record with its attbizitem to
 * setSaveData, which turns the input fields into typed values and textvalue, and formateDate
 * normalizes the period dates last. The option variables importtype and isListOp choose the
 * conversion path, and every field these steps read must be declared in onPreparePropertys.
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
import kd.swc.hsas.opplugin.validator.attbizdata.AttBizDataDetailValidator;
import kd.swc.hsas.opplugin.validator.attbizdata.AttBizDataValidator;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCMServiceUtils;
import kd.swc.hsbp.common.util.SWCObjectUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.opplugin.web.SWCDataBaseOp;

import org.apache.commons.lang.exception.ExceptionUtils;

/**
* <p>拓展单表</p>业务数据保存操作
 */
public final class AttBizDataDetailSaveOp extends SWCDataBaseOp {

    /**
     * Used only when a date cannot be parsed or formatted, just before the error is rethrown.
     */
    private static final Log LOGGER = LogFactory.getLog(AttBizDataDetailSaveOp.class);

    /**
     * Prefix sent to getBizDataCodes when new identify numbers are requested.
     */
    private static final String CODE_PRE_FIX = "HSAS";

    /**
     * Every key read by the save steps must be loaded here: attbizitem.datatype.id and scalelimit
     * for setSaveData, currency.amtprecision for rounding type 1020, and empposorgrel.assignment
     * for the assignment copy.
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
        e.getFieldKeys().add("auditstatus");

        // 单据来源
        e.getFieldKeys().add("datasource");
        // 使用次数
        e.getFieldKeys().add("usagecount");
        // 计次
        e.getFieldKeys().add("nocounttimes");
        e.getFieldKeys().add("empposorgrel.assignment");

    }

    /**
     * Adds the shared business-data validator first and the detail validator second.
     */
    @Override
    public void onAddValidators(AddValidatorsEventArgs args) {

        // 业务数据校验
        args.addValidator(new AttBizDataValidator());
        // 拓展单据校验器
        args.addValidator(new AttBizDataDetailValidator());

    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        String operationKey = e.getOperationKey();
        DynamicObject[] dataEntities = e.getDataEntities();
        // An empty batch returns before the code service is asked for zero codes.
        if (dataEntities.length <= 0) {
            return;
        }
        Map<String, String> variables = this.getOption().getVariables();
        // 导入执行save，列表保存执行submit
        if ("save".equals(operationKey)
                || "submit".equals(operationKey)) {
            // Save always goes on, but submit goes on only when isListOp is present and not
            // "true". For example, isListOp "false" continues, while a missing isListOp or "true"
            // returns with nothing changed.
            if ("submit".equals(operationKey)
                    && (!getOption().containsVariable("isListOp")
                    || Boolean.TRUE.toString().equals(variables.get("isListOp")))) {
                return;
            }
            // One code is requested per record, so list index i lines up with record i. A code is
            // used only when that record has no identifynumber, and unused codes are dropped.
            List<String> bizDataCodeList = (List<String>) SWCMServiceUtils.invokeSWCService("hsbs",
                    "IHSBSBizDataCodeService", "getBizDataCodes", new Object[]{CODE_PRE_FIX, dataEntities.length});
            for (int i = 0; i < dataEntities.length; i++) {
                DynamicObject dataEntity = dataEntities[i];
                String identifynumber = dataEntity.getString("identifynumber");
                if (SWCStringUtils.isEmpty(identifynumber)) {
                    identifynumber = bizDataCodeList.get(i);
                    dataEntity.set("identifynumber", identifynumber);
                }

                // The unique code is built from the identify number settled just above, so this
                // step must come after it. Records with item id 0, or that already have a
                // bizuniquecode, keep what they have.
                long attBizItemId = dataEntity.getLong("attbizitem.id");
                String bizuniquecode = dataEntity.getString("bizuniquecode");
                if (attBizItemId != 0 && SWCStringUtils.isEmpty(bizuniquecode)) {
                    // 设置业务数据唯一确定编码
                    String bizDataUniqueCode =
                            BizDataUniqueCodeUtils.getBizDataUniqueCode(identifynumber, attBizItemId);
                    dataEntity.set("bizuniquecode", bizDataUniqueCode);
                }

                // empnumber is copied only when employee is loaded as an object, while assignment
                // is overwritten from empposorgrel.assignment every time.
                if (dataEntity.get("employee") instanceof DynamicObject) {
                    dataEntity.set("empnumber", dataEntity.get("employee.empnumber"));
                }
                dataEntity.set("assignment", dataEntity.get("empposorgrel.assignment"));
            }
            // Values are converted first and the period dates normalized after; neither step reads
            // what the other writes.
            doSaveAttBizData(dataEntities);
            formateDate(dataEntities);
        }
    }

    /**
     * Rebuilds both period dates through the yyyy-MM-dd pattern and writes them back, leaving null
     * dates alone. A ParseException is logged and rethrown as KDBizException with the full stack
     * trace, which ends the loop.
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
     * For each record, sets an empty datasource to "1", reads the two option variables and hands
     * the record and its loaded attbizitem to setSaveData.
     */
    private void doSaveAttBizData(DynamicObject[] dataEntities) {
        for (DynamicObject data : dataEntities) {
            DynamicObject bizItem = data.getDynamicObject("attbizitem");
            if (SWCStringUtils.isEmpty(data.getString("datasource"))) {
                data.set("datasource", "1");// 存量数据 均为手工添加
            }
            // 判断当前单据是否是导入生成的

            boolean isImport = getOption().containsVariable("importtype");
            // When the variable is absent isListOp stays null, which keeps setSaveData off the
            // batch path. For importtype only its presence matters; its value is never read.
            String isListOp = null;
            if (getOption().containsVariable("isListOp")) {
                isListOp = (String) getOption().getVariables().get("isListOp");
            }
            setSaveData(data, bizItem, isImport, isListOp);
        }
    }

    /**
     * The batch path runs when the record is not an import and isListOp is exactly "false". The
     * import path runs whenever importtype is present, whatever isListOp holds. Any other mix
     * leaves the record unchanged.
     */
    private void setSaveData(DynamicObject data, DynamicObject attBizItem, boolean isImport, String isListOp) {
        // Without a business item there is no data type to convert by.
        if (attBizItem == null) {
            return;
        }
        String textValue = null;
        Object value = null;
        long dataTypeId = attBizItem.getLong("datatype.id");
        // 批量维护
        if (!isImport && isListOp != null && StringUtils.equals(isListOp, Boolean.FALSE.toString())) {
            // On the batch path, 1030 copies inputtextvalue, and 1050 copies inputdatevalue to
            // datevalue and renders it as yyyy-MM-dd text. Any other id outside 1010/1020 leaves
            // textValue null, and that null is still written to textvalue.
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
                // For 1020 the currency precision takes the place of scalelimit, and an empty
                // limit leaves the scale at 10. Example: input 2.345 with scalelimit 2 rounds
                // HALF_UP to 2.35; with no limit it becomes 2.3450000000.
                Object scalelimit = attBizItem.get("scalelimit");
                if (dataTypeId == 1020L) {
                    scalelimit = data.getInt("currency.amtprecision");
                }
                int scale = 10;
                if (!SWCObjectUtils.isEmpty(scalelimit)) {
                    scale = Integer.parseInt(String.valueOf(scalelimit));
                }
                value = ((BigDecimal) value).setScale(scale, RoundingMode.HALF_UP);
                // 1020 results go to amountvalue and 1010 results to decimalvalue. toPlainString
                // avoids exponent text, so 1E+3 at scale 2 reads "1000.00".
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
            // The import path starts from inputtextvalue as entered; for 1050 a failed yyyy-MM-dd
            // parse is logged and rethrown as KDBizException.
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
                // scalelimit is read first, and for 1020 the currency precision then overrides it.
                // Example: text "12.5" with amtprecision 0 gives 13 in amountvalue and "13" as
                // text.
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

            // Only type 1020 keeps its currency. textvalue ends up as either the raw input text or
            // the rounded plain string.
            if (dataTypeId != 1020L) {
                data.set("currency", null);
            }
            data.set("textvalue", textValue);
        }

    }

}
