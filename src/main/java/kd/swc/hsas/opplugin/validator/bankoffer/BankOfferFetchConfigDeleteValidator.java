/*
 * Blocks deleting field-value records that a bank offer template still references in its detail
 * field selection. validate gathers the ids of every record being deleted and finds the referenced
 * ones with a single query on hsas_bankoffertpl. It then adds an error to each entity whose id is
 * in that set.
 */
package kd.swc.hsas.opplugin.validator.bankoffer;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * @description 银行报盘模板字段取值，删除时校验
 * 1. 判断是否正在被引用
 */
public class BankOfferFetchConfigDeleteValidator extends AbstractValidator {
    @Override
    public void validate() {
        ExtendedDataEntity[] entities = this.getDataEntities();
        List<String> idList = new ArrayList<>(entities.length);
        //获取要删除的数据id
        for (ExtendedDataEntity extendedDataEntity : entities) {
            DynamicObject dataEntity = extendedDataEntity.getDataEntity();
            idList.add(dataEntity.getString("id"));
        }
        // One query covers the whole batch instead of one per record.
        Set<String> usedIds = getUsedIds(idList);
        for (ExtendedDataEntity entity : entities) {
            checkDataIsUsed(entity, usedIds);
        }
    }

    private void checkDataIsUsed(ExtendedDataEntity entity, Set<String> ids) {
        DynamicObject dataEntity = entity.getDataEntity();
        if (ids.contains(dataEntity.getString("id"))) {
            String errorMsg = ResManager.loadKDString("“银行报盘模板”的字段“字段取值”引用了此数据，不能被删除。", "BankOfferFetchConfigDeleteValidator_0", "swc-hsas-opplugin", new Object[0]);
            addErrorMessage(entity, errorMsg);
        }
    }

    private Set<String> getUsedIds(List<String> idList) {
        // The "in" filter matches template detail rows whose fieldselect equals any id being
        // deleted, so the returned set holds only ids from idList.
        QFilter filter = new QFilter("detailent.fieldselect", "in", idList);
        Set<String> ids = new HashSet<>(16);
        //根据模板中的字段，判断当前选中的key是否被其引用
        try (DataSet dataSet = QueryServiceHelper.queryDataSet("bankOfferUsed",
                "hsas_bankoffertpl", "detailent.fieldselect",
                new QFilter[]{filter}, "")) {
            // distinct collapses references repeated across templates, and the try-with-resources
            // block closes the DataSet.
            dataSet.distinct().forEach(data -> ids.add(data.getString("detailent.fieldselect")));
        }
        return ids;
    }
}
