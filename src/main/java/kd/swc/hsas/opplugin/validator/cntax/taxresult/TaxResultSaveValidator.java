/*
 * Checks tax result records against their stored copies before save and normalises their entry
 * values. All ids in the batch are read in one query. Each record is then either rejected, when
 * its stored usestatus is "1", or has every entryentity value rewritten through
 * TaxResultHelper.formatValue.
 */
package kd.swc.hsas.opplugin.validator.cntax.taxresult;

import java.util.Arrays;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.swc.hsas.business.cntax.taxresult.TaxResultHelper;
import kd.swc.hsbp.opplugin.validator.SWCDataBaseValidator;

/**
 * 税务申报结果数据-保存
 */
public class TaxResultSaveValidator extends SWCDataBaseValidator {

    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        // Records that the query does not return get no check and no formatting.
        Set<Long> taxResultIds = Arrays.stream(dataEntities)
            .map(ob -> ob.getDataEntity().getLong("id"))
            .collect(Collectors.toSet());
        Map<Long, DynamicObject> dbTaxResultMap = TaxResultHelper.queryTaxResultById(taxResultIds);
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject taxResultDyn = dataEntity.getDataEntity();
            DynamicObject dbTaxResult = dbTaxResultMap.get(taxResultDyn.getLong("id"));
            if (dbTaxResult != null) {
                if(StringUtils.equals(dbTaxResult.getString("usestatus"), "1")) {
                    //在操作参数中标记数据已使用
                    this.getOption().setVariableValue("hasUsed", "1");
                    this.addFatalErrorMessage(dataEntity,
                            ResManager.loadKDString("只能修改使用状态为“未使用”的数据。", "TaxResultSaveValidator_0", "swc-hsas-opplugin"));
                }else{
                    for(DynamicObject itemDyn : taxResultDyn.getDynamicObjectCollection("entryentity")){
                        try {
                            String value = itemDyn.getString("value");
                            DynamicObject trdTaxField = itemDyn.getDynamicObject("trdtaxfield");
                            // The entry is changed in place, so the saved data carries the
                            // formatted value. A failure adds a fatal error with the exception
                            // message and the loop moves on to the next entry, so one record can
                            // collect several messages.
                            itemDyn.set("value", TaxResultHelper.formatValue(value, trdTaxField));
                        }catch (Exception e){
                            this.addFatalErrorMessage(dataEntity, e.getMessage());
                        }
                    }
                }
            }
        }
    }
}
