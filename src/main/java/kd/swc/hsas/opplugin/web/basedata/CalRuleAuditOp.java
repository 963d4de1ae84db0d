/*
 * Audit operation for calculation rules: it loads the rule fields the audit checks need, registers
 * the audit and import validators, and before the transaction walks a fixed sequence of
 * confirmation prompts. Each prompt is driven by an operation-option variable whose value is the
 * message. The two private showInteractionMessage overloads either consume the user's answer from
 * the interactionconfirmresult option or throw a KDInteractionException that opens the
 * hsbp_confirmdlg dialog. At most one prompt is raised per pass, so the call order in
 * beforeExecuteOperationTransaction decides the order the user sees them.
 */
package kd.swc.hsas.opplugin.web.basedata;

import java.util.List;

import kd.bos.entity.operate.interaction.InteractionConfirmResult;
import kd.bos.entity.operate.interaction.InteractionContext;
import kd.bos.entity.operate.interaction.KDInteractionException;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.swc.hsas.opplugin.validator.basedata.CalItemGroupAndCalRuleImportValidator;
import kd.swc.hsas.opplugin.validator.basedata.CalRuleAuditValidator;
import kd.swc.hsbp.opplugin.web.SWCDataBaseOp;

public final class CalRuleAuditOp extends SWCDataBaseOp {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // These keys are added to the set loaded for the data entities, so the validators can read
        // formulas, entry rows, tax settings and the total and net salary choices.
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("datasource");
        fieldKeys.add("calruleitementry");
        fieldKeys.add("formula");
        fieldKeys.add("ispayoutitem");
        fieldKeys.add("salaryitem");
        fieldKeys.add("isconvert");
        fieldKeys.add("customprorationrule");
        fieldKeys.add("allowresultcover");
        fieldKeys.add("isdraft");
        fieldKeys.add("opentaxcal");
        fieldKeys.add("areatype");
        fieldKeys.add("totalsalary");
        fieldKeys.add("netsalary");
        fieldKeys.add("calruleitementry");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new CalRuleAuditValidator());
        // 算薪项目组与算薪规则导入校验器
        e.addValidator(new CalItemGroupAndCalRuleImportValidator());
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        // 未选社保、个税、累计专项附加扣除
        showInteractionMessage(e, "confirmNoPayItem");
        // 对于未配置薪资项目在审核时进行提示
        if (!e.isCancel() && getOption().containsVariable("confirmMsg")
                && !getOption().containsVariable("confirmMsg_finish")) {
            // This prompt runs when confirmMsg is present in the option and not yet answered; any
            // answer other than Yes cancels the audit.
            e.setCancel(!showInteractionMessage("confirmMsg"));
        }
        // 应发合计选择了算薪项目中非计算类的项目时
        showInteractionMessage(e, "confirmTotalSalNoFormulaMsg");
        // 实发合计选择了算薪项目中非计算类的项目时
        showInteractionMessage(e, "confirmNetSalNoFormulaMsg");
        showInteractionMessage(e, "confirmAllSalNoFormulaMsg");
    }

    /**
     * 格式化交互消息处理
     * @param e
     * @param messageKey
     */
    private void showInteractionMessage(BeforeOperationArgs e, String messageKey) {
        // 提示对象及已经提示的对象状态
        if (!e.isCancel() && getOption().containsVariable(messageKey) && !getOption().containsVariable(messageKey.concat("_finish"))) {
            // The _finish marker is written once an answer has been consumed, so a prompt that was
            // already answered is skipped on later passes instead of being shown again.
            e.setCancel(!showInteractionMessage(messageKey));
        }
    }
    
    /**
     * 交互消息处理
     * @param messageKey
     * @return 用户是否确认
     */
    private boolean showInteractionMessage(String messageKey) {
        // 服务端交互回调，获取用户选择结果
        String confirmResultString = getOption().getVariableValue("interactionconfirmresult", "");
        InteractionConfirmResult confirmResult = InteractionConfirmResult.fromJsonString(confirmResultString);
        // Answers are keyed by this class's name, so only a reply to a dialog raised by this
        // operation counts. The stored result is cleared before returning, so the next prompt in
        // the sequence starts with no answer.
        if (confirmResult.getResults().containsKey(getInteractionSponore())) {
            String result = confirmResult.getResults().get(getInteractionSponore());
            getOption().setVariableValue("interactionconfirmresult", "");
            getOption().setVariableValue(messageKey + "_finish", "");
            if ("Yes".equals(result)) {
                return true;
            } else {
                return false;
            }
        }
        // 服务端发起交互，前端弹出交互确认框
        InteractionContext interactionContext = new InteractionContext();
        interactionContext.setCustShowFormId("hsbp_confirmdlg");
        interactionContext.getCustShowParameter().put("message", getOption().getVariableValue(messageKey));
        // Throwing ends this pass; the user's choice is read from interactionconfirmresult on a
        // later call.
        throw new KDInteractionException(getInteractionSponore(), interactionContext);
    }

    private String getInteractionSponore() {
        return CalRuleAuditOp.class.getName();
    }
}
