/*
 * Validates a bank-card change bill before it is saved. validate runs checkData on each entity
 * unless the skipCheckSaveData option turns the checks off. checkData adds errors without stopping
 * at the first one, except when the bill has no entries. Pay details are checked for eligibility
 * in one batch through BankAccountModifyHelper, using the filter event that the helper builds
 * first. The last check compares the old and new cards and runs only when a bizKey option is
 * present.
 */
package kd.swc.hsas.opplugin.validator.bankaccountmodifybill;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.sdk.swc.hsas.common.events.paydetail.BankAccountModifyFilterEventArgs;
import kd.swc.hsas.business.modifybankaccount.helper.BankAccountModifyHelper;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * @description 银行卡变更单保存时校验
 * 1. 选项skipCheckSaveData为true时跳过校验
 * 2. 判断是否录入了银行卡变更数据
 * 3. 判断是否填写了变更原因
 * 4. 判断付款明细是否允许变更银行卡
 * 5. 传入bizKey且单据状态不是A、G时，判断变更后银行卡是否填写且与变更前不一致
 */
public class ModifyBillSaveValidator extends AbstractValidator {

    @Override
    public void validate() {
        //判断是否跳过校验
        if (Boolean.parseBoolean(this.getOption().getVariableValue("skipCheckSaveData", "false"))) {
            return;
        }
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        for (ExtendedDataEntity dataEntity : dataEntities) {
            checkData(dataEntity);
        }
    }

    private void checkData(ExtendedDataEntity dataEntity) {
        DynamicObject billData = dataEntity.getDataEntity();
        //变更单的明细
        final DynamicObjectCollection collection = billData.getDynamicObjectCollection("entryentity");
        //判断是否录入了银行卡变更数据
        if (collection.isEmpty()) {
            // An empty bill returns at once because every later check loops over the entries.
            addErrorMessage(dataEntity, ResManager.loadKDString("请至少添加一条银行卡信息变更数据。", "ModifyBillSaveValidator_0", "swc-hsas-opplugin", new Object[0]));
            return;
        }
        //遍历明细
        for (int index = 0; index < collection.size(); ++index) {
            DynamicObject entry = collection.get(index);
            //获取变更原因
            final long acctmodifyreasonId = entry.getLong("acctmodifyreason.id");
            //判断变更原因是否为空
            if (acctmodifyreasonId == 0) {
                addErrorMessage(dataEntity, String.format(Locale.ROOT, ResManager.loadKDString("第%s行：请先填写变更原因。", "ModifyBillSaveValidator_3", "swc-hsas-opplugin", new Object[0]), index + 1));
            }
        }
        final Map<Long, Integer> paydetailIdIndexMap = Maps.newHashMapWithExpectedSize(16);
        //放到集合中进行校验
        final Set<Long> paydetailIds = Sets.newHashSetWithExpectedSize(16);
        final long billId = billData.getLong("id");
        for (int index = 0; index < collection.size(); ++index) {
            final DynamicObject entry = collection.get(index);
            //获取付款明细的id
            final long paydetailId = entry.getLong("paydetail.id");
            //付款明细关联的变更单id
            final long modifyBillId = entry.getLong("paydetail.acctmodifybill.id");
            // Pay details already linked to this bill's own id are left out of the eligibility
            // check; for a pay detail repeated across rows, the map keeps the last row's index.
            if (modifyBillId != billId) {
                paydetailIdIndexMap.put(paydetailId, index);
                paydetailIds.add(paydetailId);
            }
        }
        final BankAccountModifyFilterEventArgs filterEvent = BankAccountModifyHelper.beforeBankAccountModifyFilterEvent();
        //查询允许变更银行卡的付款明细，剩余的id即为不允许变更的
        final DynamicObject[] validPayDetails = BankAccountModifyHelper.queryValidPkIdList(paydetailIds, filterEvent);
        for (final DynamicObject validPayDetail : validPayDetails) {
            final long paydetailId = validPayDetail.getLong("id");
            paydetailIds.remove(paydetailId);
        }

        for (final Long paydetailId : paydetailIds) {
            // This lookup always finds a value because each id was put into both the set and the
            // map in the same step.
            final Integer index = paydetailIdIndexMap.get(paydetailId);
            addErrorMessage(dataEntity, ResManager.loadKDString("第%s行：选中数据已在付款流程中或已进行停缓发或已在进行银行卡变更或已废弃或不需要银行卡信息，无法变更银行卡。", "ModifyBillSaveValidator_4", "swc-hsas-opplugin", index + 1));
        }
        final String billStatus = billData.getString("billstatus");
        final String bizKey = this.getOption().getVariableValue("bizKey", null);
        // Without a bizKey the card comparison below is skipped.
        if (SWCStringUtils.isEmpty(bizKey)) {
            return;
        }
        // Only statuses other than A and G reach the per-row card checks.
        if (!"A".equals(billStatus)) {
            if (!"G".equals(billStatus)) {
                for (int index = 0; index < collection.size(); ++index) {
                    DynamicObject entry = collection.get(index);
                    //变更前银行卡信息
                    final long perBankCardId = entry.getLong("perbankcard.id");
                    //变更后银行卡信息
                    final long modifyPerBankCardId = entry.getLong("modifyperbankcard.id");
                    // The two checks are independent, so a row whose old and new card ids are both
                    // 0 gets both messages.
                    if (modifyPerBankCardId == 0L) {
                        addErrorMessage(dataEntity, String.format(Locale.ROOT, ResManager.loadKDString("第%s行：请先更正银行卡信息。", "ModifyBillSaveValidator_1", "swc-hsas-opplugin", new Object[0]), index + 1));
                    }
                    //判断银行卡信息是否一致
                    if (modifyPerBankCardId == perBankCardId) {
                        addErrorMessage(dataEntity, ResManager.loadKDString("第%s行：变更后银行卡信息与变更前一致，更正结果无效，请调整。", "ModifyBillSaveValidator_2", "swc-hsas-opplugin", index + 1));
                    }
                }
                return;
            }
        }

    }

}
