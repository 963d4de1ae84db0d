/*
 * Saves proration rules while keeping the area type, country and number of rules that already
 * exist. Before the transaction it gathers each incoming record's id and boid and queries
 * hsas_prorationrule for stored rows matching either one. It then copies those three fields from
 * the match onto the incoming record, so changes to them are dropped on save. Records with no
 * stored match keep their own values.
 */
package kd.swc.hsas.opplugin.web.prorationrule;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.orm.query.QFilter;
import kd.swc.hsas.opplugin.validator.prorationrule.ProrationRuleSaveValidator;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.opplugin.web.SWCDataBaseOp;

/**
 * 折算规则保存操作
 *
 */
public final class ProrationRuleSaveOp extends SWCDataBaseOp {
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("numerator");
        fieldKeys.add("denominator");
        fieldKeys.add("country");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new ProrationRuleSaveValidator());
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        DynamicObject[] datas = e.getDataEntities();

        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_prorationrule");
        // The sets drop repeated ids, so several records that share one boid lead to a single
        // lookup.
        Set<Long> idSet = new HashSet<>(datas.length);
        Set<Long> boIdSet = new HashSet<>(datas.length);
        for (DynamicObject data : datas) {
            idSet.add(data.getLong("id"));
            boIdSet.add(data.getLong("boid"));
        }
        // One OR filter fetches both the stored rows whose id equals an incoming id and the rows
        // whose id equals an incoming boid.
        QFilter filter = new QFilter("id", "in", idSet);
        filter.or(new QFilter("id", "in", boIdSet));

        // 已存在的数据保留原有的区域类型、国家和编码
        DynamicObject[] existDatas = helper
                .query("id,boid,areatype,country,number",
                        new QFilter[] {filter});
        if (null != existDatas && existDatas.length > 0) {
            Map<Long, DynamicObject> existMap = Arrays.stream(existDatas).collect(Collectors.toMap(existData -> existData.getLong("id"),
                    existData -> existData));

            for (DynamicObject data : datas) {
                // The boid match is tried first. A record with id 12 and boid 5 takes its values
                // from stored row 5 when that row exists, and from row 12 only otherwise.
                DynamicObject existData = existMap.get(data.getLong("boid"));
                if (null == existData) {
                    existData = existMap.get(data.getLong("id"));
                }
                if (null != existData) {
                    data.set("areatype", existData.get("areatype"));
                    data.set("country", existData.get("country"));
                    data.set("number", existData.get("number"));
                }
            }
        }
    }
}
