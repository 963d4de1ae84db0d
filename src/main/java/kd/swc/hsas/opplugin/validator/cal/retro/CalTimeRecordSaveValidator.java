/*
 * Blocks saving a calculation time record when a scene entry that was already stored, and is
 * locked, is missing from the incoming entry list. The stored records of the batch are reloaded by
 * id, and two maps keyed by record id are built from them: every stored entry id, and the ids of
 * entries with an audit period, a current calculation period or a change time. The incoming entry
 * ids are then subtracted from the stored ones to find removed entries, and the rest is
 * intersected with the locked ids. A non-empty result raises a fatal error on that record.
 * queryData must run before validateData, which reads and changes the lists it fills.
 */
package kd.swc.hsas.opplugin.validator.cal.retro;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.util.SWCArrayUtils;
import kd.swc.hsbp.common.util.SWCListUtils;
import kd.swc.hsbp.opplugin.validator.SWCDataBaseValidator;

/**
 * description: 核算时间记录保存校验，不允许删除已审核/已计算/有变动的核算场景分录
 *
 */
public class CalTimeRecordSaveValidator extends SWCDataBaseValidator {

    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = getDataEntities();
        // With an empty batch there is nothing to load or compare.
        if (SWCArrayUtils.isEmpty(dataEntities)) {
            return;
        }
        // 已保存的核算场景分录
        Map<Long, List<Long>> allEntIdMap = new HashMap<>(16);
        // 不可删除的分录:已审核或已计算的或存在变动时间的
        Map<Long, List<Long>> canNotDelEntIdMap = new HashMap<>(16);
        // 1、查询数据
        queryData(dataEntities, allEntIdMap, canNotDelEntIdMap);

        // 2、校验数据
        validateData(dataEntities, allEntIdMap, canNotDelEntIdMap);
    }

    /**
     * 查询数据
     *
     * @param dataEntities       当前保存的数据
     * @param allEntIdMap        已保存的核算场景分录
     * @param canNotDelEntIdMap  不可删除的分录:已审核或已计算的或存在变动时间的
     */
    private void queryData(ExtendedDataEntity[] dataEntities, Map<Long, List<Long>> allEntIdMap, Map<Long, List<Long>> canNotDelEntIdMap) {

        Set<Long> idSet = Arrays.stream(dataEntities).map(item -> item.getDataEntity().getLong("id")).collect(Collectors.toSet());

        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_caltimerecord");
        QFilter idFilter = new QFilter("id", "in", idSet);
        // The entries are read from the stored data, not from the incoming save, which is what
        // lets removed entries be found. Records with no stored row are not returned, get no map
        // entries and are skipped later.
        DynamicObject[] dataEntityCollection = helper.load("id,sceneentity,sceneentity.auditperiod,sceneentity.auditperiod.id,sceneentity.curcalperiod,sceneentity.curcalperiod.id,sceneentity.curchangetime", new QFilter[]{idFilter});
        for (DynamicObject dynamicObject : dataEntityCollection) {
            Long id = dynamicObject.getLong("id");
            DynamicObjectCollection sceneEntityCollection = dynamicObject.getDynamicObjectCollection("sceneentity");

            // Each loaded record gets both lists even when it has no entries, so validateData can
            // tell an empty list apart from a record that was not loaded.
            List<Long> allEntIds = allEntIdMap.get(id);
            if (allEntIds == null) {
                allEntIds = new ArrayList<>();
                allEntIdMap.put(id, allEntIds);
            }

            List<Long> canNotDelEntIds = canNotDelEntIdMap.get(id);
            if (canNotDelEntIds == null) {
                canNotDelEntIds = new ArrayList<>();
                canNotDelEntIdMap.put(id, canNotDelEntIds);
            }

            for (DynamicObject sceneObj : sceneEntityCollection) {
                allEntIds.add(sceneObj.getLong("id"));
                Long auditPeriod = sceneObj.getLong("auditperiod.id");
                Long curCalPeriod = sceneObj.getLong("curcalperiod.id");
                Date curChangeTime = sceneObj.getDate("curchangetime");
                // An entry is locked when either period reference is set (id above 0) or a change
                // time exists. For example, an entry with both period ids at 0 but a change time
                // is still locked.
                if (auditPeriod > 0 || curCalPeriod > 0 || curChangeTime != null) {
                    canNotDelEntIds.add(sceneObj.getLong("id"));
                }
            }
        }
    }

    /**
     * 校验数据
     *
     * @param dataEntities       当前保存的数据
     * @param allEntIdMap        已保存的核算场景分录
     * @param canNotDelEntIdMap  不可删除的分录:已审核或已计算的或存在变动时间的
     */
    private void validateData(ExtendedDataEntity[] dataEntities, Map<Long, List<Long>> allEntIdMap, Map<Long, List<Long>> canNotDelEntIdMap) {

        String errorMsg = ResManager.loadKDString("部分核算场景下存在已审核/已计算/变动数据，不允许删除。", "CalTimeRecordSaveValidator_0", "swc-hsas-opplugin", new Object[0]);

        for (ExtendedDataEntity extendedDataEntity : dataEntities) {
            DynamicObject dataEntity = extendedDataEntity.getDataEntity();
            Long id = dataEntity.getLong("id");

            List<Long> allEntIds = allEntIdMap.get(id);
            List<Long> canNotDelEntIds = canNotDelEntIdMap.get(id);
            // With no stored entries, or none of them locked, no removal can break the rule, so
            // the record passes.
            if (SWCListUtils.isEmpty(allEntIds) || SWCListUtils.isEmpty(canNotDelEntIds)) {
                continue;
            }

            DynamicObjectCollection sceneentity = dataEntity.getDynamicObjectCollection("sceneentity");
            List<Long> currSceneEntIds = sceneentity.stream().map(item -> item.getLong("id")).collect(Collectors.toList());

            // 剩余的即为本次被删除的分录
            allEntIds.removeAll(currSceneEntIds);
            if (SWCListUtils.isEmpty(allEntIds)) {
                continue;
            }

            // Keeping only locked ids leaves the removed entries that may not be removed.
            // Continuing the example, locked [2,3] leaves [2], so the save is rejected. Both calls
            // change the list held in allEntIdMap in place.
            allEntIds.retainAll(canNotDelEntIds);
            if (SWCListUtils.isEmpty(allEntIds)) {
                continue;
            }
            // One fatal message is added per record, however many locked entries were removed.
            addFatalErrorMessage(extendedDataEntity, errorMsg);
        }
    }
}
