/*
 * Fills the "siitem" reference on "entryentity" rows that lack it, then makes "insuranceitem"
 * agree with "siitem". Rows without a siitem id are grouped by their insuranceitem id, and the
 * matching sitbs_insuranceitem records are loaded in one query. Each loaded record is then set on
 * every row of its group. A second pass over all rows copies a positive siitem id into
 * insuranceitem. No error message is ever added; the entities are only changed.
 */
package kd.swc.hsas.opplugin.validator.insurance;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.swc.hsbp.opplugin.validator.SWCDataBaseValidator;

/**
 * @Description:设置默认值
 */
public class InsuranceDataSetDefaultValueValidator extends SWCDataBaseValidator {
    @Override
    public void validate() {
        ExtendedDataEntity[] extendedDataEntities = this.getDataEntities();
        if (extendedDataEntities == null || extendedDataEntities.length == 0) {
            return;
        }

        // A siitem id of 0 or less counts as unset. Rows sharing an item are grouped, so three
        // rows with insuranceitem 7 cause item 7 to be loaded once and set on all three.
        Map<Long, List<DynamicObject>> entitiesGroupByInsuranceItem = Arrays.stream(extendedDataEntities)
                .map(ExtendedDataEntity::getDataEntity)
                .flatMap((dataEntity) -> dataEntity.getDynamicObjectCollection("entryentity").stream())
                .filter((entity) -> entity.getLong("siitem.id") <= 0)
                .collect(Collectors.groupingBy((entity) -> entity.getLong("insuranceitem")));

		// 1、找出记录使用的保险项目
        DynamicObject[] insuranceItemDies = HRBaseServiceHelper.create("sitbs_insuranceitem").loadDynamicObjectArray(new QFilter("id", "in", entitiesGroupByInsuranceItem.keySet()).toArray());

        if (insuranceItemDies == null) {
            return;
        }

        // 2、保险项目填到实体上
        for (DynamicObject insuranceItemDy : insuranceItemDies) {
            // The default empty list covers a loaded id that has no group in the map.
            List<DynamicObject> entities = entitiesGroupByInsuranceItem.getOrDefault(insuranceItemDy.getLong("id"), Collections.emptyList());
            entities.forEach((entity) -> entity.set("siitem", insuranceItemDy));
        }

        // 保险项目与siitem不一致时，手动反写下
        for (ExtendedDataEntity extendedDataEntity : extendedDataEntities) {
            for (DynamicObject entry : extendedDataEntity.getDataEntity().getDynamicObjectCollection("entryentity")) {
                long insuranceitem = entry.getLong("insuranceitem");
                long siitem = entry.getLong("siitem.id");
                // For example, insuranceitem 5 with siitem 9 becomes 9. Rows whose siitem stayed
                // unset because their item was not found are left unchanged.
                if (siitem > 0 && insuranceitem != siitem) {
                    entry.set("insuranceitem", siitem);
                }
            }
        }
    }
}
