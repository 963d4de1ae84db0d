/*
 * Stand-in for the host platform's validator base: the host hands it the batch, the entity and
 * operation keys and the options, runs validate(), and takes the messages it added; a record with
 * a message leaves the operation.
 */
package kd.bos.entity.validate;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.ExtendedDataEntity;

public abstract class AbstractValidator {
    protected ExtendedDataEntity[] dataEntities = new ExtendedDataEntity[0];
    protected String entityKey;
    private String operateKey;
    private OperateOption option = OperateOption.create();
    private final List<ValidationErrorInfo> messages = new ArrayList<>();
    private ValidateContext validateContext;
    private ValidatePriority validatePriority = ValidatePriority.Normal;

    public abstract void validate();

    /** Called by the host before validate(). */
    public void initialize(String entityKey, String operateKey, OperateOption option, ExtendedDataEntity[] dataEntities) {
        this.entityKey = entityKey;
        this.operateKey = operateKey;
        this.option = option;
        this.dataEntities = dataEntities;
        messages.clear();
        initializeConfiguration();
    }

    /** Called by the host before validate(), for a validator to set itself up. */
    public void initializeConfiguration() {
    }

    /** Whether the record's bill number goes before each message: a display setting of the host's, which the stand-in does not keep. */
    public void setAddBillNoForContent(boolean addBillNoForContent) {
    }

    public ExtendedDataEntity[] getDataEntities() {
        return dataEntities;
    }

    public String getEntityKey() {
        return entityKey;
    }

    public String getOperateKey() {
        return operateKey;
    }

    /** The operation's name as shown to the user: its registered "name", the platform's name of a built-in key, else the key. */
    public String getOperationName() {
        String name = host.Operations.name(entityKey, operateKey);
        return name != null ? name : Map.of("save", "保存", "submit", "提交", "unsubmit", "撤销", "audit", "审核", "unaudit", "反审核",
                "delete", "删除", "enable", "启用", "disable", "禁用").getOrDefault(operateKey, operateKey);
    }

    public OperateOption getOption() {
        return option;
    }

    /** The context that the operation's validators share, as the host set it. */
    public ValidateContext getValidateContext() {
        return validateContext;
    }

    /** Called by the host: the context that the operation's validators share. */
    public void setValidateContext(ValidateContext validateContext) {
        this.validateContext = validateContext;
        validateContext.getValidateResults().getValidateErrors().add(new ValidateResult(messages));
    }

    public List<ValidationErrorInfo> getMessages() {
        return messages;
    }

    public void addMessage(ExtendedDataEntity dataEntity, String message, ErrorLevel level) {
        ValidationErrorInfo info = new ValidationErrorInfo(dataEntity.getBillPkId(), level.toString(), message);
        info.setDataEntityIndex(dataEntity.getDataEntityIndex());
        messages.add(info);
    }

    public void addMessage(ExtendedDataEntity dataEntity, String message) {
        addMessage(dataEntity, message, ErrorLevel.Error);
    }

    public void addErrorMessage(ExtendedDataEntity dataEntity, String message) {
        addMessage(dataEntity, message, ErrorLevel.Error);
    }

    public void addFatalErrorMessage(ExtendedDataEntity dataEntity, String message) {
        addMessage(dataEntity, message, ErrorLevel.FatalError);
    }

    public ValidatePriority getValidatePriority() {
        return validatePriority;
    }

    public void setValidatePriority(ValidatePriority validatePriority) {
        this.validatePriority = validatePriority;
    }
}
