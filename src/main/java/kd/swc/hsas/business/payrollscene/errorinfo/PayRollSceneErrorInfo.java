/*
 * Maps each checked payroll scene field key to a message naming that field as unaudited or
 * disabled, for the fields checkFieldsAuditAndEnable reports.
 */
package kd.swc.hsas.business.payrollscene.errorinfo;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.swc.hsas.business.payrollscene.service.SWCPayRollSceneService;

/**
 * 薪资核算场景字段校验的错误码（字段标识）与错误提示
 */
public final class PayRollSceneErrorInfo {
    public static Map<String, String> getErrMsgMap() {
        // LinkedHashMap keeps the CHECKED_FIELDS order in the messages.
        Map<String, String> map = new LinkedHashMap<>(SWCPayRollSceneService.CHECKED_FIELDS.length);
        for (String[] field : SWCPayRollSceneService.CHECKED_FIELDS) {
            map.put(field[0], ResManager.loadKDString("“{0}”未审核或已禁用，请重新选择。", "PayRollSceneErrorInfo_0",
                "swc-hsas-business", field[1]));
        }
        return map;
    }
}
