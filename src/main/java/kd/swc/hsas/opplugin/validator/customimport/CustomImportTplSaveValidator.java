/*
 * Validates custom import template records before save: each record must pass
 * HeadDynMappingHelper's required-field check and its entry grouping check against the import
 * fields of its match type. Import fields are fetched once per distinct non-null matchtype before
 * the per-record loop, so three records with types A, A and B cause two queries instead of three.
 * All failures become error messages on the record, and neither check stops the other.
 */
package kd.swc.hsas.opplugin.validator.customimport;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.entity.ExtendedDataEntity;
import kd.swc.hsbp.business.customimport.headctl.BizDataImpField;
import kd.swc.hsbp.business.customimport.headctl.HeadDynMappingHelper;
import kd.swc.hsbp.opplugin.validator.SWCDataBaseValidator;

import org.apache.commons.collections4.CollectionUtils;

/**
 * @Description 自定义导入模版保存校验
 **/
public class CustomImportTplSaveValidator extends SWCDataBaseValidator {

    @Override
    public void validate() {
        // 收集要匹配的业务类型
        Set<String> matchTypes = Sets.newHashSetWithExpectedSize(dataEntities.length);
        for (ExtendedDataEntity dataEntity : dataEntities) {
            String matchType = dataEntity.getDataEntity().getString("matchtype");
            if (matchType != null) {
                matchTypes.add(matchType);
            }
        }
        // Map 业务类型：<字段ID：表头字段>
        Map<String, Map<Long, BizDataImpField>> impFieldMapByMatchType =
                Maps.newHashMapWithExpectedSize(matchTypes.size());
        // Each query result is stored under its match type so the second loop reads it from
        // memory.
        for (final String matchType : matchTypes) {
            impFieldMapByMatchType.put(matchType, HeadDynMappingHelper.queryCustomDataImportField(matchType));
        }

        List<String> msgs;
        for (ExtendedDataEntity dataEntity : dataEntities) {
            // 必录字段校验
            msgs = HeadDynMappingHelper.validateMust(dataEntity.getDataEntity(), null);
            // Every message from the required-field check is attached separately, and the grouping
            // check still runs afterwards.
            if (!CollectionUtils.isEmpty(msgs)) {
                msgs.forEach(msg -> addErrorMessage(dataEntity, msg));
            }
            // 条目分组字段校验
            final String matchType = dataEntity.getDataEntity().getString("matchtype");
            // A record with a null matchtype gets a null map here, because only non-null types
            // were loaded into impFieldMapByMatchType.
            Map<Long, BizDataImpField> impFieldMap = impFieldMapByMatchType.get(matchType);
            String groupMsg = HeadDynMappingHelper.validateGroupInEntries(dataEntity.getDataEntity(), impFieldMap);
            if (groupMsg != null) {
                addErrorMessage(dataEntity, groupMsg);
            }
        }
    }

}
