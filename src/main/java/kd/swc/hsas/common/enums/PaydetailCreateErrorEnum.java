/*
 * Why a pay detail can't be put on an agency pay bill; each message names the salary file.
 */
package kd.swc.hsas.common.enums;

import kd.bos.dataentity.resource.ResManager;

public enum PaydetailCreateErrorEnum {
    /**
     * Each constant holds its default text and resource id, and {0} is the slot that takes the
     * salary file number.
     */
    ABANDON("档案编号{0}：已放弃领取，无法生成代发单。", "PaydetailCreateErrorEnum_0"),
    STOPPAY("档案编号{0}：已停发或缓发，无法生成代发单。", "PaydetailCreateErrorEnum_1"),
    NOT_UNPAY("档案编号{0}：不是未支付、未生成代发单的数据，无法生成代发单。", "PaydetailCreateErrorEnum_2"),
    NO_CASHINTERGRATION("档案编号{0}：支付主体未对接出纳系统，无法生成代发单。", "PaydetailCreateErrorEnum_3"),
    ENV_MISMATCH("档案编号{0}：支付主体对接的出纳系统与当前环境不一致，无法生成代发单。", "PaydetailCreateErrorEnum_4"),
    NO_BANKCARD("档案编号{0}：银行卡与是否必须有银行卡不一致，无法生成代发单。", "PaydetailCreateErrorEnum_5"),
    ACCT_MODIFY("档案编号{0}：银行账号变更单未完成，无法生成代发单。", "PaydetailCreateErrorEnum_6");

    private final String desc;
    private final String resourceId;

    PaydetailCreateErrorEnum(String desc, String resourceId) {
        this.desc = desc;
        this.resourceId = resourceId;
    }

    /**
     * Loads the text from the swc-hsas-common resources on each call and puts the given number
     * into {0}. For number S100, the ABANDON text begins 档案编号S100.
     */
    public String getDescString(String salaryFileNumber) {
        return ResManager.loadKDString(desc, resourceId, "swc-hsas-common", salaryFileNumber);
    }
}
