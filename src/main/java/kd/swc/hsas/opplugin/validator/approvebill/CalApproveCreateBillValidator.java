/*
 * Filters the calculation records that may go into a generated approval bill, driven by the option
 * variables isAll, isOnHold, calPersons and errorCustomMsg. A salary file with status E is
 * rejected first. Next come records whose calculation state is neither AUDIT nor
 * APPROVALED_NOT_PASS, or whose on-hold state is blocked. Last, when not all persons are taken,
 * records whose id is not in the selected set are rejected. Every failure is a fatal message
 * naming the salary file number, and each record gets at most one.
 */
package kd.swc.hsas.opplugin.validator.approvebill;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.alibaba.fastjson.parser.Feature;

import java.text.MessageFormat;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.swc.hsbp.common.enums.CalStateEnum;
import kd.swc.hsbp.common.enums.OnHoldStatusEnum;
import kd.swc.hsbp.common.util.SWCStringUtils;

public class CalApproveCreateBillValidator extends AbstractValidator {

    @Override
    public void validate() {
        OperateOption option = getOption();
        // 是否为全部人员
        Boolean isAll = Boolean.valueOf(option.getVariableValue("isAll", "true"));
        // 是否为人员停缓发操作调用
        Boolean isOnHold = Boolean.valueOf(option.getVariableValue("isOnHold", "false"));
        // 被选中的calPersonIds
        String calPersons = option.getVariableValue("calPersons", "");
        // 被选中的人员id
        Set<Long> calPersonSet = new HashSet<>(16);
        // 档案不符合状态
        String errorCustomMsg = option.getVariableValue("errorCustomMsg", ResManager.loadKDString("档案不符合过滤条件，已为您自动排除。",
            "CalApproveCreateBillValidator_3", "swc-hsas-opplugin"));
        // 未选中档案的提示：{0}为档案编号，{1}为原因
        String msg = ResManager.loadKDString("编号为{0}的档案：{1}", "CalApproveCreateBillValidator_4",
            "swc-hsas-opplugin");
        // Only when isAll is false is calPersons parsed as a JSON set of record ids. With isAll
        // true the set stays empty and is never read.
        if (!isAll) {
            calPersonSet = JSON.parseObject(calPersons, new TypeReference<Set<Long>>() {},new Feature[0]);
        }
        // 校验
        ExtendedDataEntity[] extendedDataEntities = getDataEntities();
        for (ExtendedDataEntity extendedDataEntity : extendedDataEntities) {
            DynamicObject dataEntity = extendedDataEntity.getDataEntity();
            String calstate = dataEntity.getString("calstatus");
            String onholdstatus = dataEntity.getString("onholdstatus");
            String salaryFileNumber = dataEntity.getString("salaryfilev.number");
            String salaryFileStatus = dataEntity.getString("salaryfile.status");
            Long id = dataEntity.getLong("id");
            // A file with status E is rejected with the discarded-file message before any state
            // check runs.
            if (SWCStringUtils.equals("E", salaryFileStatus)) {
                String errorMsg = String.format(Locale.ROOT, ResManager.loadKDString("编号为%s的档案：该档案已废弃，无法生成审批单。",
                    "CalApproveCreateBillValidator_2", "swc-hsas-opplugin"), new Object[] {salaryFileNumber});
                this.addFatalErrorMessage(extendedDataEntity, errorMsg);
                continue;
            }
            // 不满足核算状态
            boolean isCalStateError = !CalStateEnum.AUDIT.getCode().equals(calstate)
                && !CalStateEnum.APPROVALED_NOT_PASS.getCode().equals(calstate);
            // 不满足发放状态
            boolean isOnHoldError =
                (!isOnHold && String.valueOf(OnHoldStatusEnum.STATUS_ONHOLD.getCode()).equals(onholdstatus))
                    || String.valueOf(OnHoldStatusEnum.STATUS_STOPPAY.getCode()).equals(onholdstatus);
            // 被过滤提示
            if (isCalStateError || isOnHoldError) {
                // isOnHoldError counts on-hold status only when isOnHold is false, while stop-pay
                // always counts. For example, an AUDIT record that is on hold passes when isOnHold
                // is true and fails when it is false. The message chosen here follows that rule
                // and names only stop-pay when isOnHold is true.
                if (isOnHold) {
                    this.addFatalErrorMessage(extendedDataEntity,
                        String.format(Locale.ROOT, ResManager.loadKDString(
                            "编号为%s的档案：只可对核算状态为“审批不通过”或“已审核”，并且停缓发状态不为“止”的核算记录操作生成审批单。",
                            "CalApproveCreateBillValidator_1", "swc-hsas-opplugin"), salaryFileNumber));
                } else {
                    this.addFatalErrorMessage(extendedDataEntity,
                        String.format(Locale.ROOT, ResManager.loadKDString(
                            "编号为“%s”的档案：只可对核算状态为“审批不通过”或“已审核”，并且停缓发状态不为“停”或“止”的核算记录操作生成审批单。",
                            "CalApproveCreateBillValidator_6", "swc-hsas-opplugin"),salaryFileNumber));
                }
            } else if(!isAll){
                // 取消选中的人员
                if (!calPersonSet.contains(id)) {
                    // A record that passes every state check but is not in the selected set is
                    // rejected with the configurable errorCustomMsg, which is then wrapped in the
                    // file-number template.
                    this.addFatalErrorMessage(extendedDataEntity,
                        MessageFormat.format(msg, new Object[] {salaryFileNumber, errorCustomMsg}));
                }
            }
        }
    }
}
