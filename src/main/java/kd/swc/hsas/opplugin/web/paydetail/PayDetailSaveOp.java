/*
 * Fills in missing values on pay detail records before they are saved, unless the operation
 * variable isIgnore is "true". onPreparePropertys loads every hsas_paydetail field, because the
 * later steps read and write many of them. beginOperationTransaction loads all referenced
 * calperson records in one batch. For each record it then applies field defaults, sets the creator
 * and copies values from the calperson record. Last, it copies values from the referenced caltask,
 * salaryfilehis and perbankcard base data. Every copy fills only fields that are still null, so
 * values already on the record are kept.
 */
package kd.swc.hsas.opplugin.web.paydetail;

import com.google.common.collect.ImmutableSet;

import java.text.MessageFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.property.FieldProp;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCEntityServiceHelper;
import kd.swc.hsbp.common.enums.CalStateEnum;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.opplugin.web.SWCDataBaseOp;

public final class PayDetailSaveOp extends SWCDataBaseOp {
    private static final String STORAGE_STATUS = "0";
    private static final String PREPARE_STATUS = "1";
    /**
     * Calculation states that give a pay detail paystate PREPARE_STATUS ("1"). Any other
     * calstatus, including null, gives STORAGE_STATUS ("0").
     */
    private Set<String> preparePayDetailCalStatusSet = ImmutableSet.<String>builder()
            .add(CalStateEnum.APPROVAL.getCode()).add(CalStateEnum.APPROVALED.getCode()).build();
    
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // Requests all fields instead of a fixed list, because setDefValue and the copy maps write
        // to many different fields.
        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType("hsas_paydetail");
        List<String> allFields = SWCEntityServiceHelper.getFields(mainEntityType);
        e.getFieldKeys().addAll(allFields);
    }

    public void beginOperationTransaction(BeginOperationTransactionArgs args) {
        // Boolean.parseBoolean ignores case, so "TRUE" also skips the whole fill-in step. Any
        // other value, or no variable, runs it.
        String isIgnore = this.getOption().getVariableValue("isIgnore", "false");
        if (Boolean.parseBoolean(isIgnore)) {
            return;
        }
        DynamicObject[] dataEntities = args.getDataEntities();
        // In each map the key is the pay detail field to fill and the value is the property path
        // read from the source object. For example, caltableid comes from the calperson's
        // calresultid, and position from the nested empposorgrelsndet.position.
        Map<String, String> calPersonMap = new HashMap<>(16);
        calPersonMap.put("caltask", "caltask");
        calPersonMap.put("caltableid", "calresultid");
        calPersonMap.put("calpersonid", "id");
        calPersonMap.put("onholdstatus", "onholdstatus");
        calPersonMap.put("position", "empposorgrelsndet.position");
        calPersonMap.put("laborrelstatus", "empentrelsndet.laborrelstatus");
        calPersonMap.put("laborreltype", "empentrelsndet.laborreltype");
        calPersonMap.put("job", "empposorgrelsndet.job");

        Map<String, String> calTaskMap = new HashMap<>(16);
        calTaskMap.put("payrollscene", "payrollscene");// 薪酬场景
        calTaskMap.put("payrolldate", "payrolldate");// 发薪日期

        Map<String, String> salaryFileMap = new HashMap<>(16);
        salaryFileMap.put("empgroup", "empgroup");// 人力员工组

        Map<String, String> perBankCardMap = new HashMap<>(16);
        perBankCardMap.put("bank", "perbankcard.bankdeposit");// 回盘银行

        // Ids are collected first so that getCalPersonMap runs one query for the whole batch.
        // Duplicate ids collapse in the set.
        Set<Long> calPersonIdSet = new HashSet<>(16);
        for (DynamicObject payDetail : dataEntities) {
            calPersonIdSet.add(payDetail.getLong("calpersonid"));
        }
        Map<Long, DynamicObject> calPersonDataMap = this.getCalPersonMap(calPersonIdSet);
        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType("hsas_paydetail");
        Map<String, IDataEntityProperty> allFields = mainEntityType.getAllFields();
        // Defaults run before the calperson copy. If paystate has a FieldProp default, it is
        // already set, and the calstatus-based paystate in setBillDataValue then does not apply.
        for (DynamicObject payDetail : dataEntities) {
            this.setDefValue(payDetail,"bankofferstatus",allFields);
            this.setDefValue(payDetail,"bankoffertimes",allFields);
            this.setDefValue(payDetail,"abandonedstatus",allFields);
            this.setDefValue(payDetail,"agencypaystate",allFields);
            this.setDefValue(payDetail,"paystate",allFields);
            // The current user becomes the creator only when none is set.
            if(payDetail.get("creator") == null){
                payDetail.set("creator",RequestContext.get().getCurrUserId());
            }
            // The calperson copy can fill caltask, and the next call reads caltask. Because of
            // this order, payrollscene, payrolldate and calperiod can still come from a task that
            // only the calperson record holds.
            this.setBillDataValue(payDetail, calPersonDataMap, "calpersonid", calPersonMap);// 核算结果
            this.setBaseDataValue(payDetail, "caltask", calTaskMap);// 核算任务
            this.setBaseDataValue(payDetail, "salaryfilehis", salaryFileMap);
            this.setBaseDataValue(payDetail, "perbankcard", perBankCardMap);
        }
    }

    /**
     * Writes the field's declared default only when the field exists in the entity metadata, is a
     * FieldProp and is currently null. Fields missing from the metadata are ignored.
     */
    private void setDefValue(DynamicObject data, String field, Map<String, IDataEntityProperty> allFields) {
        IDataEntityProperty property = allFields.get(field);
        if (property == null) {
            return;
        }
        if (null == data.get(field) && property instanceof FieldProp) {
            data.set(field, ((FieldProp) property).getDefValue());
        }
    }


    /**
     * 获取核算结果对象集合
     */
    private Map<Long, DynamicObject> getCalPersonMap(Set<Long> calPersonIdSet) {
        // Builds an id-to-record map from a single load. A null result gives an empty map, so
        // every later lookup misses and setBillDataValue does nothing.
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calperson");
        QFilter filter = new QFilter("id", "in", calPersonIdSet);
        // The calstatus and caltask properties and the two relation objects must stay in this
        // list, because the calPersonMap paths and the paystate rule read them.
        String selectProperties = "paystatus,calstatus,caltask,onholdstatus,org,salaryfile,salaryfilev,calresultid,empposorgrelsndet,empentrelsndet";

        DynamicObject[] query = helper.load(selectProperties, new QFilter[] {filter});
        if (query == null) {
            return new HashMap<>(16);
        }
        Map<Long, DynamicObject> calPersonMap = new HashMap<>(query.length);
        for (DynamicObject calPerson : query) {
            calPersonMap.put(calPerson.getLong("id"), calPerson);
        }
        return calPersonMap;
    }

    /**
     * 从核算结果中获取值赋给发放明细
     * 
     * @param data 发放明细
     * @param billDataMap 关联单据数据，按ID索引
     * @param field 发放明细中的关联字段
     * @param relationFieldMap 发放明细跟关联字段的映射
     */
    private void setBillDataValue(DynamicObject data, Map<Long, DynamicObject> billDataMap, String field,
            Map<String, String> relationFieldMap) {
        // Does nothing when the link field is empty or when the batch load did not return that id.
        if (data.get(field) == null) {
            return;
        }
        DynamicObject billData = billDataMap.get(data.getLong(field));
        if (billData == null) {
            return;
        }
        relationFieldMap.forEach((key, value) -> {
            if (data.get(key) == null) {
                data.set(key, billData.get(value));
            }
        });
        //根据核算状态赋值
        if(data.get("paystate") == null && SWCStringUtils.equals("calpersonid",field)){
            String calStatus = billData.getString("calstatus");
            String payState = preparePayDetailCalStatusSet.contains(calStatus)?PREPARE_STATUS:STORAGE_STATUS;
            data.set("paystate",payState);
        }
    }

    /**
     * 从基础资料中获取值赋给发放明细
     * 
     * @param data 发放明细
     * @param field 基础资料在发放明细中的字段
     * @param relationFieldMap 基础资料跟发放明细的映射
     */
    private void setBaseDataValue(DynamicObject data, String field, Map<String, String> relationFieldMap) {
        // Returns at once if the referenced base data object is empty. In that case no copying is
        // done, and calperiod and ismustbankcard stay unchanged.
        DynamicObject baseData = data.getDynamicObject(field);
        if (baseData == null) {
            return;
        }
        relationFieldMap.forEach((key, value) -> {
            if (data.get(key) == null) {
                data.set(key, baseData.get(value));
            }
        });
        // 核算期间
        if (data.get("calperiod") == null && SWCStringUtils.equals("caltask", field)) {
            Date payRollDate = baseData.getDate("payrolldate");
            String calCount = baseData.getString("calcount");
            String calPeriod = MessageFormat.format(ResManager.loadKDString("{0}年{1}月第{2}次", "PayDetailSaveOp_0", "swc-hsas-opplugin"),
                      String.valueOf(SWCDateTimeUtils.getYear(payRollDate)), SWCDateTimeUtils.getMonth(payRollDate), calCount);
            data.set("calperiod", calPeriod);
        }
        // This check runs on every call whose base object is non-null, not only on the perbankcard
        // call. It never sets the flag back to false.
        if (data.get("perbankcard") != null) {
            data.set("ismustbankcard", true);
        }
    }
}
