/*
 * Rejects agency pay bills for which the permission-group check does not return true. All bill IDs
 * are collected first, so one AgencyPayHelper.validateGrpPerm call covers the whole batch. It
 * passes the operation's permission item and the checking app ID, and every bill without a true
 * result gets a fatal error.
 */
package kd.swc.hsas.opplugin.validator.agencypay;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.swc.hsas.business.agencypay.AgencyPayHelper;
import kd.swc.hsbp.opplugin.validator.SWCDataBaseValidator;

public class AgencyBillPermValidator extends SWCDataBaseValidator {
    public final Log LOGGER = LogFactory.getLog(AgencyBillPermValidator.class);

    @Override
    public void validate() {
        // The whole check is skipped only when the operation option defines
        // skipCheckDataPermission and its value parses as "true".
        if (getOption().tryGetVariableValue("skipCheckDataPermission", new RefObject<>()) && Boolean.parseBoolean(getOption().getVariableValue("skipCheckDataPermission"))) {
            return;
        }
        ExtendedDataEntity[] extendedDataEntities = getDataEntities();
        //收集所有单据ID，用于查询单据权限组
        List<Long> billIds = new ArrayList<>(extendedDataEntities.length);
        for (ExtendedDataEntity extendedDataEntity : extendedDataEntities) {
            DynamicObject bill = extendedDataEntity.getDataEntity();
            billIds.add(bill.getLong("id"));
        }
        // The permission item comes from the operation metadata key "permission". If that key is
        // missing, String.valueOf turns it into the text "null".
        String permItemId = String.valueOf(getValidateContext().getOperateMetaMap().get("permission"));
        Map<Long, Boolean> billGrpPermMaps = AgencyPayHelper.validateGrpPerm(getCheckRightAppId("/UHMBBGZQ65X"), permItemId, billIds);
        // A null result map means no bill is checked and no message is added.
        if (billGrpPermMaps == null) {
            return;
        }
        for (ExtendedDataEntity extendedDataEntity : extendedDataEntities) {
            DynamicObject bill = extendedDataEntity.getDataEntity();
            long billId = bill.getLong("id");
            // A bill ID missing from the map defaults to FALSE, so it is treated as lacking
            // permission.
            if (!billGrpPermMaps.getOrDefault(billId, Boolean.FALSE)) {
                addFatalErrorMessage(extendedDataEntity, ResManager.loadKDString("您仅有代发单的部分数据权限，无法操作。", "AgencyBillPermValidator_0", "swc-hsas-opplugin", new Object[0]));

            }
        }
    }
}
