/*
 * Checks payroll calculation tasks on save. It first fills in or clears each task's tax period,
 * then runs field checks on tasks that are still created or uncalculated. A task that fails the
 * tax-period checks is skipped with continue, so its field checks never run. Errors also write
 * "isSaveErrorMark" into the one OperateOption shared by the whole batch, so a later failing
 * record overwrites the mark left by an earlier one.
 */
package kd.swc.hsas.opplugin.validator.guide;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.swc.hsas.business.payrolltask.service.PayRollTaskService;
import kd.swc.hsbp.business.taxservice.TaxCalServiceHelper;
import kd.swc.hsbp.common.enums.CalPayrollTaskStateEnum;
import kd.swc.hsbp.common.util.SWCObjectUtils;
import kd.swc.hsbp.opplugin.validator.SWCDataBaseValidator;

import org.apache.commons.lang3.StringUtils;

/**
 * 功能：薪酬核算工作台-编辑保存 校验器
 */
public class CalPayrollTaskSaveValidator extends SWCDataBaseValidator {
    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = this.getDataEntities();

        String operateKey = this.getOperateKey();

        // 保存和修改
        if ("save".equals(operateKey)) {
            PayRollTaskService payRollTaskService = PayRollTaskService.createInstance();
            // These field paths are handed to the partial-modify check further down. The list is
            // built once and reused for every record.
            List<String> orderFieldList = Arrays.asList("payrollgroup.id", "payrollgroupv.id", "payrollscene.id", "calrule.id", "periodtype.id", "callistrule.id");
            OperateOption operateOption = getOption();
            for (ExtendedDataEntity dataEntity : dataEntities) {
                DynamicObject taskDyObj = dataEntity.getDataEntity();
                // When the rule version turns on tax calculation by the engine, missing task tax
                // dates are copied from the period and written back onto the entity. The saved
                // record therefore carries the defaulted dates.
                if (isOpenTaxCalByCalEngine(taskDyObj.getString("calrulev.opentaxcal"))) {
                    Date taxStartDate = taskDyObj.getDate("TAXSTARTDATE");
                    Date taxEndDate = taskDyObj.getDate("TAXENDDATE");
                    if(null == taxStartDate) {
                    	taxStartDate = taskDyObj.getDate("period.taxstartdate");
                    	taskDyObj.set("TAXSTARTDATE",taxStartDate);
                    }
                    if(null == taxEndDate) {
                    	taxEndDate = taskDyObj.getDate("period.taxenddate");
                    	taskDyObj.set("TAXENDDATE",taxEndDate);
                    }
                    // Reached only when both the task and its period lack a date. The record is
                    // rejected and its remaining checks are skipped.
                    if(null == taxStartDate || null == taxEndDate ) {
                    	String errorMsg = ResManager.loadKDString("“税款所属期”不能为空。", "CalPayrollTaskSaveValidator_1", "swc-hsas-opplugin", new Object[]{});
                		this.addFatalErrorMessage(dataEntity, errorMsg);
                		continue;
                    }
	                // The service reports a problem as non-empty message text, and that text
	                // becomes the error itself.
	                String msg = payRollTaskService.validateTaxDate(taxStartDate, taxEndDate);
	                if (!StringUtils.isEmpty(msg)) {
	                    this.addFatalErrorMessage(dataEntity, msg);
	                    continue;
	                }
                } else {
                    // With tax calculation off, both dates are cleared so the saved task keeps no
                    // tax period.
                    taskDyObj.set("TAXSTARTDATE", null);
                    taskDyObj.set("TAXENDDATE", null);
                }
                String taskStatus = taskDyObj.getString("taskstatus");
                // 判断任务状态：已创建，未计算
                if (CalPayrollTaskStateEnum.CREATE.getCode().equals(taskStatus) || CalPayrollTaskStateEnum.UNCAL.getCode().equals(taskStatus)) {
                    Map<String, String> fieldErrMsgWhenSaveMap = PayRollTaskService.getFieldErrMsgWhenSaveMap(false);
                    // The boolean returned for the "allmodify" variable picks between the
                    // full-modify check and the field-by-field check. The RefObject's content is
                    // never read afterwards.
                    if (operateOption.tryGetVariableValue("allmodify", new RefObject<>(Boolean.FALSE.toString()))) {
                        // 全修改
                        if (payRollTaskService.verifyCalRuleV(taskDyObj, taskDyObj.getDate("ENDDATE"))) {
                            operateOption.setVariableValue("isSaveErrorMark", "calrulev");
                            String errMsg = fieldErrMsgWhenSaveMap.get("partmodify");
                            if (errMsg != null) {
                                this.addFatalErrorMessage(dataEntity, errMsg);
                            }
                        }
                    } else {
                        // 非全修改
                        Map<String, String> errFieldMap = payRollTaskService.checkFieldsBeforeSaveDataAndGetErrMap(dataEntity.getDataEntity(), orderFieldList);
                        // The service returns the offending field key under "SaveErrorField" and
                        // the mark under "isSaveErrorMark". The message is then looked up by that
                        // field key.
                        if (errFieldMap.get("SaveErrorField") != null) {
                            operateOption.setVariableValue("isSaveErrorMark", errFieldMap.get("isSaveErrorMark"));
                            String errMsg = fieldErrMsgWhenSaveMap.get(errFieldMap.get("SaveErrorField"));
                            if (errMsg != null) {
                                this.addFatalErrorMessage(dataEntity, errMsg);
                            }
                        }
                        // 薪资核算场景是否开启考勤数据接口
                        DynamicObject payrollSceneVInfo = taskDyObj.getDynamicObject("payrollscenev");
                        // The task must have a payroll scene version here. Attendance dates are
                        // checked only when that version enables the attendance interface.
                        if (payrollSceneVInfo.getBoolean("isenableatt")) {
                        	DynamicObject calPeriodObj = payRollTaskService.getAttDateRange(payrollSceneVInfo, taskDyObj.getDynamicObject("period"), payrollSceneVInfo.getDynamicObject("periodtype"));
                            // An empty result means neither earlier period could supply attendance
                            // dates, so the save is rejected.
                            if (SWCObjectUtils.isEmpty(calPeriodObj)) {
                                // 无可用的考勤期间时提示信息
                                String errorMsg = ResManager.loadKDString("当前薪资期间无可用的“上个期间”或“上上个期间”，考勤起止日期生成失败。", "CalPayrollTaskSaveValidator_0", "swc-hsas-opplugin", new Object[]{});
                                this.addFatalErrorMessage(dataEntity, errorMsg);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Wraps the tax helper's answer so that a false or undecided result becomes false.
     */
    private boolean isOpenTaxCalByCalEngine(String opentaxcal) {
        Boolean isOpenTaxCalByCalEngine = Boolean.FALSE;
        if (TaxCalServiceHelper.isOpenTaxCalByCalEngine(opentaxcal)) {
            isOpenTaxCalByCalEngine = Boolean.TRUE;
        }
        return isOpenTaxCalByCalEngine;
    }
}
