/*
 * Checks salary payment detail records before agency-pay bills are generated from them. validate
 * first caches the operate key and record ids in the operation option, then locks all the records
 * through PayDetailLockHelper and passes the ids whose lock failed on to doValidate. doValidate
 * stops at the first rule each record breaks, so a record gets at most one message. The rules run
 * in this order: lock failure, abandoned, stopped or on hold, payment state, missing cashier,
 * environment mismatch, bank card, pending account change. Messages name the salary file number,
 * and initializeConfiguration turns off the bill number prefix.
 */
package kd.swc.hsas.opplugin.validator.agencypay;

import com.google.common.collect.Sets;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.util.StringUtils;
import kd.hr.hbp.common.util.HRXKUtils;
import kd.swc.hsas.business.agencypay.PayDetailLockHelper;
import kd.swc.hsas.common.enums.AgencyPayStateEnum;
import kd.swc.hsas.common.enums.BankOfferEnum;
import kd.swc.hsas.common.enums.PaydetailCreateErrorEnum;
import kd.swc.hsbp.common.enums.CashIntergrationNewEnum;
import kd.swc.hsbp.common.enums.OnHoldStatusEnum;
import kd.swc.hsbp.common.enums.PayStateEnum;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * 代发单批量生成校验器
 */
public class PaydetailCreateBillValitor extends AbstractValidator {

    @Override
    public void initializeConfiguration() {
        super.initializeConfiguration();

        /* 取消自动添加单据编码前缀 */
        this.setAddBillNoForContent(false);
    }

    @Override
    public void validate() {
        ExtendedDataEntity[] extendedDataEntities = this.getDataEntities();
        // 待加锁的工资记录
        List<Long> detailIds = Arrays.stream(extendedDataEntities)
                .map(obj -> obj.getDataEntity().getLong("id")).collect(Collectors.toList());
        String operateKey = this.getOperateKey();
        /*
         * 缓存操作键和工资记录ids数据，再对工资记录加锁。
         */
        PayDetailLockHelper.cacheOperateAndBatchId(this.getOption(), operateKey, Sets.newHashSet(detailIds));
        // The returned map is looked up by record id, and a non-empty message there marks a record
        // whose lock failed.
        Map<Long, String> lockFailIdAndMsgmap = PayDetailLockHelper.lockData(operateKey, detailIds);
        this.doValidate(lockFailIdAndMsgmap);
    }

    private void doValidate(Map<Long, String> lockFailIdAndMsgmap) {
        // 主表
        ExtendedDataEntity[] extendedDataEntities = this.getDataEntities();
        for (ExtendedDataEntity extendedDataEntity : extendedDataEntities) {
            DynamicObject dataEntity = extendedDataEntity.getDataEntity();
            String salaryFileNumber = dataEntity.getString("salaryfilehis.number");
            long detailId = dataEntity.getLong("id");
            // A lock failure is reported first and skips every other check.
            String lockMsg = lockFailIdAndMsgmap.get(detailId);
            if (!StringUtils.isEmpty(lockMsg)) {
                this.addFatalErrorMessage(extendedDataEntity,
                    PayDetailLockHelper.getFileNumberMsg(salaryFileNumber, lockMsg));
                continue;
            }
            // 支付状态
            String paystate = dataEntity.getString("paystate");
            // 代发状态
            String agencypaystate = dataEntity.getString("agencypaystate");
            // 银行反馈状态
            String bankOfferStatus = dataEntity.getString("bankofferstatus");
            // 对接出纳id
            Long cashintergrationId = dataEntity.getLong("paysubjecthis.cashintergrationsys.id");
            // 停发状态
            String onHoldStatus = dataEntity.getString("onholdstatus");
            // 银行卡必填与是否已有银行卡不一致
            boolean isNeedBankCard =
                dataEntity.getBoolean("ismustbankcard") ^ dataEntity.getLong("perbankcard.id") != 0L;
            // 放弃领取
            boolean detailAbandonStatus = dataEntity.getBoolean("abandonedstatus");
            // 变更单状态
            String modifyBillStatus = dataEntity.getString("acctmodifybill.billstatus");
            // 校验放弃领取
            if (SWCStringUtils.equals(onHoldStatus, String.valueOf(OnHoldStatusEnum.ABANDON.getCode()))
                || detailAbandonStatus) {
                // Either the on-hold status code or the separate abandonedstatus flag is enough to
                // mark a record as abandoned.
                this.addFatalErrorMessage(extendedDataEntity,
                    PaydetailCreateErrorEnum.ABANDON.getDescString(salaryFileNumber));
                continue;
            }
            // 校验停发状态
            if (SWCStringUtils.equals(onHoldStatus, String.valueOf(OnHoldStatusEnum.STATUS_STOPPAY.getCode()))
                || SWCStringUtils.equals(onHoldStatus, String.valueOf(OnHoldStatusEnum.STATUS_ONHOLD.getCode()))) {
                // Stop-pay and on-hold codes both block generation and share one message.
                this.addFatalErrorMessage(extendedDataEntity,
                    PaydetailCreateErrorEnum.STOPPAY.getDescString(salaryFileNumber));
                continue;
            }
            // 校验支付状态：允许未支付、代发未生成且银行反馈状态符合，或支付失败
            if ((!SWCStringUtils.equals(paystate, PayStateEnum.UNPAY.getCode()) || !SWCStringUtils
                .equals(agencypaystate, AgencyPayStateEnum.NOT_GENERATE.getCode())
                || !BankOfferEnum.getBankOfferArray().contains(bankOfferStatus))
                && !SWCStringUtils.equals(paystate, PayStateEnum.PAYFAIL.getCode())) {
                // 出纳付款失败后，可以再生成代发单
                this.addFatalErrorMessage(extendedDataEntity,
                    PaydetailCreateErrorEnum.NOT_UNPAY.getDescString(salaryFileNumber));
                // Reached when the record is neither PAYFAIL nor unpaid with agency pay not
                // generated and a bank offer status in BankOfferEnum.getBankOfferArray(). A
                // PAYFAIL record never lands here, whatever its other states. An unpaid record
                // lands here if either of the other two conditions fails.
                continue;
            }
            // 校验出纳，未对接出纳报错
            if (cashintergrationId == 0L) {
                // An id of 0 means no cashier integration is set on the payment subject.
                this.addFatalErrorMessage(extendedDataEntity,
                    PaydetailCreateErrorEnum.NO_CASHINTERGRATION.getDescString(salaryFileNumber));
                continue;
            }
            // 校验环境是否一致
            if (isEnvMismatch(cashintergrationId)) {
                this.addFatalErrorMessage(extendedDataEntity,
                    PaydetailCreateErrorEnum.ENV_MISMATCH.getDescString(salaryFileNumber));
                continue;
            }
            // 校验银行卡，不能为无
            if (isNeedBankCard) {
                // isNeedBankCard is an exclusive or, because != binds tighter than ^. Must-have
                // true with card id 0 gives true ^ false = true. Must-have false with card id 5
                // gives false ^ true = true. So the record fails whenever the required flag and
                // the presence of a card disagree.
                this.addFatalErrorMessage(extendedDataEntity,
                    PaydetailCreateErrorEnum.NO_BANKCARD.getDescString(salaryFileNumber));
                continue;
            }
            // 银行账号变更
            if (SWCStringUtils.isNotEmpty(modifyBillStatus) && !"E".equals(modifyBillStatus)) {
                // Any non-empty account-change bill status other than E blocks generation, and an
                // empty status passes. This is the last rule, so no continue is needed.
                this.addFatalErrorMessage(extendedDataEntity,
                    PaydetailCreateErrorEnum.ACCT_MODIFY.getDescString(salaryFileNumber));
            }
        }
    }

    private boolean isEnvMismatch(Long cashintergrationId) {
        // In an XK environment only the SKY integration matches, and elsewhere only KINGDEE does.
        // Any other id counts as a mismatch.
        if (HRXKUtils.isXKEnvironment()) {
            return !CashIntergrationNewEnum.SKY.getId().equals(cashintergrationId);
        }
        return !CashIntergrationNewEnum.KINGDEE.getId().equals(cashintergrationId);
    }

}
