/*
 * Host stand-in: runs one operation on records of an entity, as the platform does. The registry
 * (operations.json on the class path) binds entity number + operation key to op plug-ins and to
 * validators bound directly, and may give an op the built-in action of another key ("type": "save"
 * for a custom save), fields to set ("set": {"status": "2"}, as an operation configured to change
 * a status does) and a name to show. Order: initialize, onPreparePropertys, onAddValidators, validation
 * (a record with a message leaves the operation), beforeExecuteOperationTransaction (which may
 * cancel), then in one transaction beginOperationTransaction, the built-in action and
 * endOperationTransaction (the store rolls back and rollbackOperation runs on an exception), then
 * afterExecuteOperationTransaction and onReturnOperation, which also ends an operation that no
 * record went through or that a plug-in cancelled.
 */
package host;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.interaction.KDInteractionException;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.plugin.args.InitOperationArgs;
import kd.bos.entity.plugin.args.ReturnOperationArgs;
import kd.bos.entity.plugin.args.RollbackOperationArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ValidateContext;
import kd.bos.entity.validate.ValidationErrorInfo;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.business.domain.model.timeline.TimelineChangeIdInfo;
import kd.hr.hbp.business.service.timeline.TimelineService;

public final class Operations {
    private static final Log LOG = LogFactory.getLog(Operations.class);
    private static JSONObject registry;

    private static synchronized JSONObject registry() {
        if (registry == null) {
            registry = Resources.json("operations.json");
        }
        return registry;
    }

    /** The registry's entry for entity + key, or null. */
    private static JSONObject op(String entity, String key) {
        JSONObject ops = registry().getJSONObject(entity);
        return ops == null ? null : ops.getJSONObject(key);
    }

    /** The class names bound to entity + key under "plugins" or "validators". */
    private static List<Object> bound(String entity, String key, String kind) {
        JSONObject op = op(entity, key);
        JSONArray names = op == null ? null : op.getJSONArray(kind);
        List<Object> instances = new ArrayList<>();
        if (names != null) {
            for (Object name : names) {
                try {
                    instances.add(Class.forName(name.toString()).getDeclaredConstructor().newInstance());
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException("can't create " + name, e);
                }
            }
        }
        return instances;
    }

    /** Runs the operation; an exception from a plug-in or validator fails it with the exception's message. */
    public static OperationResult run(String entity, String key, DynamicObject[] dataEntities, OperateOption option) {
        OperationResult result = new OperationResult();
        try {
            run(entity, key, dataEntities, option, result);
        } catch (RuntimeException e) {
            LOG.error("operation " + entity + "." + key + " failed", e);
            result.setSuccess(false);
            result.setMessage(e.getMessage());
            if (e instanceof KDInteractionException) {
                result.setSponsor(((KDInteractionException) e).getSponsor());
                result.setInteractionContext(((KDInteractionException) e).getInteractionContext());
                result.setInteractionOption(new LinkedHashMap<>(option.getVariables()));
            }
        }
        return result;
    }

    private static void run(String entity, String key, DynamicObject[] dataEntities, OperateOption option, OperationResult result) {
        List<AbstractOperationServicePlugIn> plugins = new ArrayList<>();
        for (Object plugin : bound(entity, key, "plugins")) {
            plugins.add((AbstractOperationServicePlugIn) plugin);
        }
        MainEntityType type = new MainEntityType(entity);
        for (AbstractOperationServicePlugIn plugin : plugins) {
            plugin.setContext(type, option, result);
            plugin.setDataEntities(dataEntities);
            plugin.initialize(new InitOperationArgs());
        }
        PreparePropertysEventArgs prepare = new PreparePropertysEventArgs();
        plugins.forEach(p -> p.onPreparePropertys(prepare));
        AddValidatorsEventArgs addValidators = new AddValidatorsEventArgs(dataEntities);
        bound(entity, key, "validators").forEach(v -> addValidators.addValidator((AbstractValidator) v));
        plugins.forEach(p -> p.onAddValidators(addValidators));

        List<ExtendedDataEntity> valid = new ArrayList<>();
        for (int i = 0; i < dataEntities.length; i++) {
            valid.add(new ExtendedDataEntity(dataEntities[i], i));
        }
        List<AbstractValidator> validators = new ArrayList<>(addValidators.getValidators());
        validators.sort(Comparator.comparing(AbstractValidator::getValidatePriority));
        ValidateContext validateContext = new ValidateContext();
        for (AbstractValidator validator : validators) {
            if (valid.isEmpty()) {
                break;
            }
            validator.initialize(entity, key, option, valid.toArray(new ExtendedDataEntity[0]));
            validator.setValidateContext(validateContext);
            validator.validate();
            Set<Integer> failed = new HashSet<>();
            for (ValidationErrorInfo info : validator.getMessages()) {
                result.addErrorInfo(info);
                failed.add(info.getDataEntityIndex());
            }
            valid.removeIf(e -> failed.contains(e.getDataEntityIndex()));
        }
        if (!result.getAllErrorOrValidateInfo().isEmpty()) {
            result.setSuccess(false);
        }
        if (valid.isEmpty() && dataEntities.length > 0) {
            returnOperation(plugins, result);
            return;
        }

        BeforeOperationArgs before = new BeforeOperationArgs(key, valid);
        for (AbstractOperationServicePlugIn plugin : plugins) {
            plugin.beforeExecuteOperationTransaction(before);
            if (before.isCancel()) {
                result.setSuccess(false);
                returnOperation(plugins, result);
                return;
            }
        }
        DynamicObject[] records = before.getDataEntities();
        Object snapshot = Store.snapshot();
        try {
            BeginOperationTransactionArgs begin = new BeginOperationTransactionArgs(key, records);
            plugins.forEach(p -> p.beginOperationTransaction(begin));
            records = begin.getDataEntities();
            if (!begin.isCancelOperation()) {
                builtIn(entity, builtInKey(entity, key), records, option);
                setFields(entity, key, records);
            }
            EndOperationTransactionArgs end = new EndOperationTransactionArgs(key, records);
            plugins.forEach(p -> p.endOperationTransaction(end));
            records = end.getDataEntities();
        } catch (RuntimeException e) {
            Store.restore(snapshot);
            RollbackOperationArgs rollback = new RollbackOperationArgs(key, records);
            plugins.forEach(p -> p.rollbackOperation(rollback));
            throw e;
        }
        AfterOperationArgs after = new AfterOperationArgs(key, records);
        plugins.forEach(p -> p.afterExecuteOperationTransaction(after));
        for (DynamicObject record : after.getDataEntities()) {
            result.getSuccessPkIds().add(record.getPkValue());
        }
        returnOperation(plugins, result);
    }

    /** The operation's end, whether records went through or not (plug-ins release what they hold). */
    private static void returnOperation(List<AbstractOperationServicePlugIn> plugins, OperationResult result) {
        ReturnOperationArgs ret = new ReturnOperationArgs();
        plugins.forEach(p -> p.onReturnOperation(ret));
    }

    /** The operation's registered "name", or null. */
    public static String name(String entity, String key) {
        JSONObject op = op(entity, key);
        return op == null ? null : op.getString("name");
    }

    /** An operation that sets fields (its registered "set": {field: value}) sets them on each record and stores it. */
    private static void setFields(String entity, String key, DynamicObject[] records) {
        JSONObject op = op(entity, key);
        JSONObject set = op == null ? null : op.getJSONObject("set");
        if (set == null) {
            return;
        }
        for (DynamicObject record : records) {
            set.forEach(record::set);
            Store.save(record);
        }
    }

    /** The key whose built-in action the operation takes: its registered "type" (a custom save, say), else itself. */
    private static String builtInKey(String entity, String key) {
        JSONObject op = op(entity, key);
        return op == null || op.getString("type") == null ? key : op.getString("type");
    }

    /**
     * What the platform itself does for a key: store, remove, or set the status or enable flag and
     * store. A timeline entity's save first fits its stored versions around the records and hands
     * what it removed on in the option timeLineOpChangeInfo; its delete may only mark them.
     */
    private static void builtIn(String entity, String key, DynamicObject[] records, OperateOption option) {
        if ("save".equals(key)) {
            TimelineChangeIdInfo changes = TimelineService.save(entity, records);
            if (changes != null) {
                option.setVariableValue("timeLineOpChangeInfo", SerializationUtils.toJsonString(changes));
            }
        }
        for (DynamicObject record : records) {
            // A bill keeps its status in billstatus, base data in status.
            String status = record.getValues().containsKey("billstatus") ? "billstatus" : "status";
            switch (key) {
                case "delete":
                    TimelineService.delete(entity, record);
                    continue;
                case "submit":
                    record.set(status, "B");
                    break;
                case "unsubmit":
                case "unaudit":
                    record.set(status, "A");
                    break;
                case "audit":
                    record.set(status, "C");
                    break;
                case "enable":
                    record.set("enable", "1");
                    break;
                case "disable":
                    record.set("enable", "0");
                    break;
                case "save":
                    break;
                default:
                    continue;
            }
            Store.save(record);
        }
    }

    /** The result as JSON: success, message, the ids gone through, and each message with its level and record. */
    public static JSONObject toJson(OperationResult result) {
        JSONObject json = new JSONObject(true);
        json.put("success", result.isSuccess());
        json.put("message", result.getMessage());
        json.put("successPkIds", result.getSuccessPkIds());
        JSONArray messages = new JSONArray();
        for (IOperateInfo info : result.getAllErrorOrValidateInfo()) {
            JSONObject m = new JSONObject(true);
            m.put("level", info.getErrorLevel());
            m.put("message", info.getMessage());
            m.put("pkValue", info.getPkValue());
            if (info instanceof ValidationErrorInfo && ((ValidationErrorInfo) info).getDataEntityIndex() >= 0) {
                m.put("index", ((ValidationErrorInfo) info).getDataEntityIndex());
            }
            messages.add(m);
        }
        json.put("messages", messages);
        if (result.getInteractionContext() != null) {
            // The user answers on the next run with these option variables and interactionconfirmresult: {sponsor: "Yes"}.
            JSONObject interaction = new JSONObject(true);
            interaction.put("sponsor", result.getSponsor());
            interaction.put("formId", result.getInteractionContext().getCustShowFormId());
            interaction.put("parameters", result.getInteractionContext().getCustShowParameter());
            interaction.put("option", result.getInteractionOption());
            json.put("interaction", interaction);
        }
        return json;
    }
}
