/*
 * On save, submit, audit or confirm change, checks that every salary item a calculation rule's
 * formulas rely on has been added to the rule. For each data entity, a helper returns a map of
 * missing item codes, and it is also handed the shared uniqueCodeList. A single query then turns
 * those codes into salary item names. In the second pass, each rule with missing items gets one
 * error per map entry, listing the names.
 */
package kd.swc.hsas.opplugin.validator.basedata;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.orm.query.QFilter;
import kd.swc.hsas.business.calitem.CalItemGroupHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.opplugin.validator.SWCDataBaseValidator;

/**
 * @Description 计算规则-校验计算公式使用的薪酬项目都已全部添加
 */
public class CheckFormulaDependOnSItemValidator extends SWCDataBaseValidator {

    @Override
    public void validate() {
        super.validate();
        if("save".equals(getOperateKey()) || "submit".equals(getOperateKey())
                || "audit".equals(getOperateKey()) || "confirmchange".equals(getOperateKey()) || "confirmchange".equals(getOperateKey())){
            ExtendedDataEntity[] dataEntities = getDataEntities();
            Map<String, List<String>> tempDataMap = null;
            // Keyed by rule number so the second pass can find each rule's missing-item map again.
            Map<String,Map<String, List<String>>> errorDataMap= new HashMap<>(dataEntities.length);
            DynamicObject calObj = null;
            List<String> uniqueCodeList = new ArrayList<>(10);
            for (ExtendedDataEntity dataEntity : dataEntities) {
                calObj = dataEntity.getDataEntity();
                // 验证公式中的薪酬项目是否全部添加
                tempDataMap = CalItemGroupHelper.checkFormulaDependOnSItemIsExist(calObj, getEntityKey(), uniqueCodeList);
                if (tempDataMap != null && tempDataMap.size() > 0) {
                    errorDataMap.put(calObj.getString("number"),tempDataMap);
                }
            }
            // An empty code list ends validation with no errors, even when some maps were
            // collected, because there are no names to report.
            if (uniqueCodeList.size() == 0) {
                return;
            }
            SWCDataServiceHelper salaryItemHelper = new SWCDataServiceHelper("hsbs_salaryitem");
            String fields =  "name,uniquecode";
            QFilter qFilter = new QFilter("uniquecode", "in",uniqueCodeList);
            DynamicObject[] result = salaryItemHelper.query(fields, new QFilter[]{qFilter});
            // Maps uniquecode to the display name used in the error text.
            Map<String,String> salaryItemMap = new HashMap<>(result.length);
            for (DynamicObject salaryItem : result) {
                salaryItemMap.put(salaryItem.getString("uniquecode"),salaryItem.getString("name"));
            }
            for (ExtendedDataEntity dataEntity : dataEntities) {
                calObj = dataEntity.getDataEntity();
                tempDataMap = errorDataMap.get(calObj.getString("number"));
                if (tempDataMap != null) {
                    dealErrorData(salaryItemMap, tempDataMap, dataEntity);
                }
            }

        }
    }

    private void dealErrorData(Map<String, String> salaryItemMap, Map<String, List<String>> errorDataMap,
            ExtendedDataEntity dataEntity) {
        // One builder is reused for every map entry and cleared before each one.
        StringBuilder param = new StringBuilder();
        String msg = ResManager.loadKDString("{0}：计算公式使用的薪酬项目未全部添加，缺少{1}。", "CheckFormulaDependOnSItemValidator_0",
                                             "swc-hsas-opplugin", new Object[0]);
        for (Map.Entry<String, List<String>> entry:errorDataMap.entrySet()) {
            param.setLength(0);
            for (String itemCode: entry.getValue()) {
                // A code with no matching salary item appends the text null. Every name is
                // followed by the separator 、.
                param.append(salaryItemMap.get(itemCode)).append('、');
            }
            // The substring drops the trailing separator, so names A and B build A、B、 and display
            // as A、B. The map key fills placeholder {0} and the name list fills {1}.
            this.addErrorMessage(dataEntity, MessageFormat.format(msg,entry.getKey(), param.substring(0,param.length() - 1)));
        }
    }
}
