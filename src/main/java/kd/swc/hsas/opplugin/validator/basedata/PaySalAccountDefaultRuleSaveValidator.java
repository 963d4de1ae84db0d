/*
 * Checks the payment rows (opentryentity) of a pay-salary account rule before it is saved: each
 * row needs a salary item; a row paid by scale (payment way "1") needs a scale above 0 and at most
 * 100, a row paid by amount (payment way "2") an amount above 0; and a salary item may not be
 * paid twice to the same bank purpose.
 */
package kd.swc.hsas.opplugin.validator.basedata;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.swc.hsbp.opplugin.validator.SWCDataBaseValidator;

/**
 * 发薪账户配置-默认规则保存校验
 */
public class PaySalAccountDefaultRuleSaveValidator extends SWCDataBaseValidator {

    /** 发放方式：按比例 */
    private static final String PAYMENT_WAY_SCALE = "1";

    /** 发放方式：按金额 */
    private static final String PAYMENT_WAY_AMOUNT = "2";

    private static final BigDecimal HUNDRED = new BigDecimal(100);

    @Override
    public void validate() {
        super.validate();
        for (ExtendedDataEntity dataEntity : getDataEntities()) {
            checkPayRows(dataEntity);
        }
    }

    private void checkPayRows(ExtendedDataEntity dataEntity) {
        // 薪资项目+银行发薪用途 -> 第一次出现的行号
        Map<String, Integer> rowMap = new HashMap<>(16);
        int index = 0;
        for (DynamicObject row : dataEntity.getDataEntity().getDynamicObjectCollection("opentryentity")) {
            index++;
            long salaryItemId = row.getLong("opsalaryitem.id");
            if (salaryItemId == 0L) {
                addErrorMessage(dataEntity, ResManager.loadKDString("第{0}行，请填写薪资项目。",
                        "PaySalAccountDefaultRuleSaveValidator_0", "swc-hsas-opplugin", index));
                continue;
            }
            String paymentWay = row.getString("oppaymentway");
            BigDecimal scale = row.getBigDecimal("oppayscale");
            BigDecimal amount = row.getBigDecimal("oppayamount");
            if (PAYMENT_WAY_SCALE.equals(paymentWay)
                    && (scale == null || scale.signum() <= 0 || scale.compareTo(HUNDRED) > 0)) {
                addErrorMessage(dataEntity, ResManager.loadKDString("第{0}行，发放方式为按比例时，发放比例须大于0且不大于100。",
                        "PaySalAccountDefaultRuleSaveValidator_1", "swc-hsas-opplugin", index));
            } else if (PAYMENT_WAY_AMOUNT.equals(paymentWay) && (amount == null || amount.signum() <= 0)) {
                addErrorMessage(dataEntity, ResManager.loadKDString("第{0}行，发放方式为按金额时，发放金额须大于0。",
                        "PaySalAccountDefaultRuleSaveValidator_2", "swc-hsas-opplugin", index));
            }
            String key = salaryItemId + "|" + row.getString("opbankpurpose");
            Integer first = rowMap.putIfAbsent(key, index);
            if (first != null) {
                addErrorMessage(dataEntity, ResManager.loadKDString("第{0}行与第{1}行的薪资项目和银行发薪用途重复。",
                        "PaySalAccountDefaultRuleSaveValidator_3", "swc-hsas-opplugin", index, first));
            }
        }
    }
}
