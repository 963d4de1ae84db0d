/*
 * Fills missing values on agency-pay bills as they are saved, unless the "isIgnore" option is
 * true. onPreparePropertys loads every field of hsas_agencypaybill, so any field can be read or
 * filled. beginOperationTransaction gives null status and count fields their metadata default,
 * sets totalcount from the entry count and creator from the current user, and fills entry fields
 * from each entry's paydetail record. No value that is already non-null is overwritten.
 */
package kd.swc.hsas.opplugin.web.agencypay;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.property.FieldProp;
import kd.swc.hsbp.business.servicehelper.SWCEntityServiceHelper;

/**
 * 代发保存初始化插件
 */
public final class InitAgencyPaySaveOp extends AbstractOperationServicePlugIn {
    @Override
    public void onPreparePropertys(final PreparePropertysEventArgs args) {
        // Loading all fields lets setDefValue and setBaseDataValue read and write fields that no
        // fixed list names.
        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType("hsas_agencypaybill");
        List<String> allFields = SWCEntityServiceHelper.getFields(mainEntityType);
        args.getFieldKeys().addAll(allFields);
    }

    @Override
    public void beginOperationTransaction(final BeginOperationTransactionArgs args) {

        String isIgnore = this.getOption().getVariableValue("isIgnore", "false");
        // parseBoolean is true only for "true" in any case, so a missing option or any other text
        // lets the defaults be applied.
        if (Boolean.parseBoolean(isIgnore)) {
            return;
        }

        // Keys are entry fields and values are fields on the referenced paydetail record; for
        // example, an empty paysubjectv is filled from paydetail's paysubjecthis.
        Map<String, String> payDetailMap = new HashMap<>(16);
        payDetailMap.put("paysubjectv", "paysubjecthis");
        payDetailMap.put("salaryfilehis", "salaryfilehis");
        payDetailMap.put("agentpayorg", "agentpayorg");
        payDetailMap.put("payrollgroup", "payrollgroup");
        payDetailMap.put("perbankcardv", "perbankcard");
        payDetailMap.put("paytype", "paytype");

        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType("hsas_agencypaybill");
        Map<String, IDataEntityProperty> allFields = mainEntityType.getAllFields();

        DynamicObject[] entities = args.getDataEntities();
        for (DynamicObject entity : entities) {
            this.setDefValue(entity, "agencypaystatus", allFields);
            this.setDefValue(entity, "billstatus", allFields);
            this.setDefValue(entity, "unpaycount", allFields);
            this.setDefValue(entity, "paidcount", allFields);

            DynamicObjectCollection ents = entity.getDynamicObjectCollection("entryentity");
            // A bill with 3 entries and totalcount 0 gets totalcount 3; a nonzero count is kept
            // even when it differs from the entry count.
            if (entity.getInt("totalcount") == 0) {
                entity.set("totalcount", ents.size());
            }

            if (entity.get("creator") == null) {
                entity.set("creator", RequestContext.get().getCurrUserId());
            }

            for (DynamicObject ent : ents) {
                // paystate is looked up in the same map taken from the bill's metadata.
                this.setDefValue(ent, "paystate", allFields);
                this.setBaseDataValue(ent, "paydetail", payDetailMap);
            }

        }
    }

    /**
     * 设置默认值
     */
    private void setDefValue(final DynamicObject data, final String field,
        final Map<String, IDataEntityProperty> allFields) {
        // A field missing from the metadata is skipped rather than failing.
        IDataEntityProperty property = allFields.get(field);
        if (property == null) {
            return;
        }
        // Only a null value is replaced, and only FieldProp properties carry a default here; other
        // property types are left untouched.
        if (data.get(field) == null && property instanceof FieldProp) {
            data.set(field, ((FieldProp)property).getDefValue());
        }
    }

    /**
     * 设置相关字段
     */
    private void setBaseDataValue(final DynamicObject data, final String field,
        final Map<String, String> relationFieldMap) {
        DynamicObject baseData = data.getDynamicObject(field);
        // An entry with no paydetail reference keeps its fields as they are.
        if (baseData == null) {
            return;
        }
        relationFieldMap.forEach((key, value) -> {
            if (data.get(key) == null) {
                data.set(key, baseData.get(value));
            }
        });
    }

}
