package kd.swc.hsas.business.bizdata;

import kd.bos.dataentity.entity.DynamicObject;
import kd.swc.hsbp.common.enums.BizDataNewStatusEnum;

/**
 * 业务数据帮助类
 */
public final class BizDataHelper {
    private BizDataHelper() {
    }

    /**
     * 仅“数据来源”为“手工新增”(1)、“数据状态”为“可用”且未被使用（使用次数为 0）的数据可修改或删除
     */
    public static boolean isEnableModifyOrDelete(DynamicObject bizData) {
        return "1".equals(bizData.getString("datasources"))
                && BizDataNewStatusEnum.AVAILABLE.getCode().equals(bizData.getString("status"))
                && bizData.getInt("usagecount") == 0;
    }
}
