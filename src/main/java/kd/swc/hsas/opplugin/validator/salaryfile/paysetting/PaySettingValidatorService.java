/*
 * Collects every message for one pay setting instead of stopping at the first. An empty entry list
 * yields a single message. Otherwise each entry can add a bank card message, and the rate sum can
 * add one more at the end. init must run before validator, because the bank card category set is
 * filled only there. Without init, no entry gets the bank card message. The mode argument is not
 * kept.
 */
package kd.swc.hsas.opplugin.validator.salaryfile.paysetting;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * 薪资发放设置校验服务：返回一条发放设置的全部错误提示
 */
public class PaySettingValidatorService {
    private static final BigDecimal HUNDRED = new BigDecimal(100);

    /** 需要银行卡的支付形式类别：银行转账、电汇 */
    private final Set<String> bankCardPayCategories = new HashSet<>(4);

    public PaySettingValidatorService(String mode) {
    }

    public void init() {
        bankCardPayCategories.addAll(Arrays.asList("1010", "1020"));
    }

    /**
     * 发放设置须有分录；按比例发放的比例合计不超过 100%；银行转账、电汇须填写银行卡
     */
    public List<String> validator(DynamicObject paySetting) {
        List<String> messages = new ArrayList<>(4);
        DynamicObjectCollection entries = paySetting.getDynamicObjectCollection("entryentity");
        if (entries.isEmpty()) {
            messages.add(ResManager.loadKDString("请填写薪资发放设置。", "PaySettingValidatorService_0", "swc-hsas-opplugin"));
            return messages;
        }
        BigDecimal rateSum = BigDecimal.ZERO;
        // Only entries with paymentway "0" count toward the rate. A null payrate is skipped, not
        // treated as zero.
        for (int index = 0; index < entries.size(); index++) {
            DynamicObject entry = entries.get(index);
            BigDecimal payRate = entry.getBigDecimal("payrate");
            if ("0".equals(entry.getString("paymentway")) && payRate != null) {
                rateSum = rateSum.add(payRate);
            }
            if (bankCardPayCategories.contains(entry.getString("paytype.paycategory.id"))
                && SWCStringUtils.isEmpty(entry.getString("perbankcard.bankcardnum"))) {
                // Rows are reported one-based, so the first entry shows as row 1.
                messages.add(ResManager.loadKDString("第{0}行：支付形式类别为“银行转账”或“电汇”时，请填写银行卡账号。",
                    "PaySettingValidatorService_1", "swc-hsas-opplugin", index + 1));
            }
        }
        // A sum of exactly 100 passes: rates 60 and 40 give 100 and pass, while 60 and 50 give 110
        // and fail.
        if (rateSum.compareTo(HUNDRED) > 0) {
            messages.add(ResManager.loadKDString("发放比例合计不能超过100%。", "PaySettingValidatorService_2", "swc-hsas-opplugin"));
        }
        return messages;
    }
}
