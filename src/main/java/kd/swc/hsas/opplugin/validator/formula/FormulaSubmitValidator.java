/*
 * Checks formula records before they are submitted: the formula body (originalexp) must be filled
 * and must parse against the items its country may use. A record that fails gets the parse's
 * message; the others are checked on.
 */
package kd.swc.hsas.opplugin.validator.formula;

import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.swc.hsas.business.formula.FormulaParseService;
import kd.swc.hsas.business.formula.helper.FormulaDataServiceHelper;
import kd.swc.hsbp.opplugin.validator.SWCDataBaseValidator;

/**
 * 公式提交校验器：校验公式体的合法性
 */
public class FormulaSubmitValidator extends SWCDataBaseValidator {

    @Override
    public void validate() {
        super.validate();
        FormulaParseService formulaParse = new FormulaParseService();
        for (ExtendedDataEntity entity : getDataEntities()) {
            DynamicObject formula = entity.getDataEntity();
            // The item data is chosen as the save validator chooses it for an imported formula.
            String subKey;
            if ("1".equals(formula.getString("usetype"))) {
                subKey = "formulaForProration";
            } else {
                subKey = String.format(Locale.ROOT, "formulaitem_%s_%s", formula.getString("salaryitem.calblock"),
                    formula.getLong("country.id"));
            }
            try {
                String appCacheKey = "formula_submit_" + UUID.randomUUID().toString();
                Map<String, Map<String, Map<String, Object>>> dataMap =
                    FormulaDataServiceHelper.getAllItemDataForSubmit(formula, appCacheKey, subKey);
                formulaParse.parseFormula(formula, dataMap);
            } catch (KDBizException exception) {
                addErrorMessage(entity, exception.getMessage());
            }
        }
    }
}
