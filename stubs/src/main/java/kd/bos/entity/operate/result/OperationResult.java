/*
 * Stand-in for the host platform's operation result: success, a message, every validation or
 * error message, and the ids of the records the operation went through with.
 */
package kd.bos.entity.operate.result;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.operate.interaction.InteractionContext;

public class OperationResult {
    private boolean success = true;
    private String message;
    private final List<IOperateInfo> allErrorOrValidateInfo = new ArrayList<>();
    private List<Object> successPkIds = new ArrayList<>();
    private int billCount;
    private Map<Object, String> billNos = new HashMap<>();
    private String sponsor;
    private InteractionContext interactionContext;
    private Map<String, String> interactionOption;

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setShowMessage(boolean showMessage) {
    }

    public List<IOperateInfo> getAllErrorOrValidateInfo() {
        return allErrorOrValidateInfo;
    }

    public void addErrorInfo(IOperateInfo info) {
        allErrorOrValidateInfo.add(info);
    }

    public void setBillNos(Map<Object, String> billNos) {
        this.billNos = billNos;
    }

    public List<Object> getSuccessPkIds() {
        return successPkIds;
    }

    public void setSuccessPkIds(List<Object> successPkIds) {
        this.successPkIds = successPkIds;
    }

    public void setBillCount(int billCount) {
        this.billCount = billCount;
    }

    /** Takes over another result's messages, ids gone through, bill numbers and count; a failed one fails this. */
    public void mergeOperateResult(OperationResult other) {
        allErrorOrValidateInfo.addAll(other.allErrorOrValidateInfo);
        successPkIds.addAll(other.successPkIds);
        billNos.putAll(other.billNos);
        billCount += other.billCount;
        if (!other.success) {
            success = false;
        }
    }

    /** The plug-in that asked the user to confirm, or null. */
    public String getSponsor() {
        return sponsor;
    }

    public void setSponsor(String sponsor) {
        this.sponsor = sponsor;
    }

    public InteractionContext getInteractionContext() {
        return interactionContext;
    }

    public void setInteractionContext(InteractionContext interactionContext) {
        this.interactionContext = interactionContext;
    }

    /** The option variables when the user was asked, to send again with the answer. */
    public Map<String, String> getInteractionOption() {
        return interactionOption;
    }

    public void setInteractionOption(Map<String, String> interactionOption) {
        this.interactionOption = interactionOption;
    }
}
