/*
 * Inside the transaction, each name list view configuration has its column entries synchronised
 * with the field configs of hsbs_callistfieldcfg marked isusedbyviewsch. Tax special deduction
 * fields are filtered out of that set unless tax calculation is disabled for the entity's country
 * and that country is COUNTRY_CN. CalNameListViewHelper compares the configs with the
 * columnentryentity rows and returns "add" and "del" lists. Rows in the "del" list are removed,
 * and any change sets the isShowRemindMsg operation variable.
 */
package kd.swc.hsas.opplugin.web.calview;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.swc.hsas.business.cal.helper.CalNameListViewHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.taxservice.TaxCalServiceHelper;
import kd.swc.hsbp.opplugin.web.SWCDataBaseOp;

/**
 * @Description 核算名单查看配置/同步配置按钮
 */
public final class CalNameListSynCfgOp extends SWCDataBaseOp {
    /**
     * Compared with each entity's country.id when deciding whether tax fields stay in the
     * synchronised set.
     */
    private static final Long COUNTRY_CN = 1000001L;

    @Override
    public void onPreparePropertys(final PreparePropertysEventArgs e) {

        e.getFieldKeys().add("columnentryentity");
        e.getFieldKeys().add("isfreezecolumn");// 是否冻结列
        e.getFieldKeys().add("sourcekey");// 字段来源
        e.getFieldKeys().add("fieldkey");// 来源字段
        e.getFieldKeys().add("calcolor");
        e.getFieldKeys().add("sort");
        e.getFieldKeys().add("sortpriority");
        e.getFieldKeys().add("isdisplay");
        e.getFieldKeys().add("fieldname");
        e.getFieldKeys().add("source");
        e.getFieldKeys().add("field");
        e.getFieldKeys().add("country.id");
        e.getFieldKeys().add("columnentryentity.seq");
    }

    @Override
    public void beginOperationTransaction(final BeginOperationTransactionArgs e) {
        DynamicObject[] dataEntities = e.getDataEntities();
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsbs_callistfieldcfg");
        // 核算名单界面字段配置,只取被核算名单查看用到的字段
        QFilter isShowFilter = new QFilter("isusedbyviewsch", "=", "1");
        String selectProperties = "name,number,perruleobj.number,perruleobj.name,field";
        DynamicObject[] dynamicObjects = helper.query(selectProperties, new QFilter[] { isShowFilter });
        // 需要过滤的个税专项附加扣除字段
        QFilter taxFilter = new QFilter("perruleobj.number", "=", "hsbs_employeetaxcn");
        // Fields of the hsbs_employeetaxcn object and two fixed field ids are combined into one
        // filter, also limited to isusedbyviewsch fields.
        taxFilter.or("id", "in", new long[] { 2387944482453597184L, 2387943304298769408L });
        taxFilter.and("isusedbyviewsch", "=", "1");
        DynamicObject[] taxFieldsDy = helper.queryOriginalArray("id", new QFilter[] { taxFilter });
        Set<Long> taxFieldIds = new HashSet<>(16);
        for (DynamicObject taxFieldDy : taxFieldsDy) {
            taxFieldIds.add(taxFieldDy.getLong("id"));
        }
        // When any rows came back, the set is rebuilt and rows whose id is null are skipped; with
        // no rows it stays empty, so no fields are filtered.
        if (ArrayUtils.isNotEmpty(taxFieldsDy)) {
            taxFieldIds = Arrays.stream(taxFieldsDy).filter(taxFieldId -> taxFieldId.get("id") != null)
                .map(taxFieldId -> taxFieldId.getLong("id")).collect(Collectors.toSet());
        }
        // 获取背景色黑色的颜色
        SWCDataServiceHelper helper1 = new SWCDataServiceHelper("hsas_calcolor");
        QFilter filter2 = new QFilter("number", "=", "#333333");
        // The id of this colour record is handed to the sync helper as blackId for every entity.
        DynamicObject black = helper1.queryOne("id,number", new QFilter[] { filter2 });
        long blackId = black.getLong("id");
        CalNameListViewHelper calNameListViewHelper = new CalNameListViewHelper();
        for (DynamicObject dataEntity : dataEntities) {
            // 同步我的界面方案字段配置
            long countryId = dataEntity.getLong("country.id");
            Boolean isOpen = TaxCalServiceHelper.getTaxCalEnableStatusByCountryId(countryId);
            DynamicObject[] entityFields = dynamicObjects;
            // For example, country.id equal to COUNTRY_CN with tax calculation off keeps the tax
            // fields, while any other country or an enabled status removes them.
            if (isOpen || countryId != COUNTRY_CN.longValue()) {
                // A local copy is needed because taxFieldIds is reassigned above, and the lambda
                // needs an effectively final variable.
                Set<Long> finalTaxFieldIds = taxFieldIds;
                entityFields = Arrays.stream(dynamicObjects)
                    .filter(dynamicObject -> !finalTaxFieldIds.contains(dynamicObject.getLong("id")))
                    .toArray(DynamicObject[]::new);
            }
            DynamicObjectCollection dynamicObjectCollection = dataEntity.getDynamicObjectCollection("columnentryentity");
            Map<String, List<DynamicObject>> map =
                calNameListViewHelper.synEntryForListOp("change", dynamicObjectCollection, entityFields, blackId);
            List<DynamicObject> delList = map.get("del");
            List<DynamicObject> addList = map.get("add");
            // Only "del" rows are removed here, and "add" is read only to decide the reminder
            // flag.
            if (delList.size() > 0) {
                dynamicObjectCollection.removeAll(delList);
            }
            if (delList.size() > 0 || addList.size() > 0) {
                // Nothing here resets the flag, so one changed entity sets it for the whole batch.
                getOption().setVariableValue("isShowRemindMsg", "1");
            }
        }
    }

}
