/*
 * Checks, before an approval bill operation runs, that the user holds the group permission for
 * every selected approval bill. The operate key selects an ApproveBillOperationEnum. Its
 * permission item is checked for all bill ids in one call to
 * HSASCalApproveBillHelper.validateGrpPerm, and each bill mapped to false gets a fatal message.
 * The check is skipped entirely when the option variable skipCheckDataPermission is true, when the
 * operate key maps to no enum value, or when the helper returns null.
 */
package kd.swc.hsas.opplugin.validator.approvebill;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.swc.hsas.business.cal.helper.HSASCalApproveBillHelper;
import kd.swc.hsas.common.enums.ApproveBillOperationEnum;
import kd.swc.hsbp.opplugin.validator.SWCDataBaseValidator;

public class CalApproveBillPermValidator extends SWCDataBaseValidator {
    public final Log LOGGER = LogFactory.getLog(CalApproveBillPermValidator.class);

    @Override
    public void validate() {
        RefObject<String> refSkipCheckDataPermission = new RefObject<>();
        // The check is skipped only when the variable is present and parses as true, ignoring
        // case. A missing variable or any other value runs the check.
        if (getOption().tryGetVariableValue("skipCheckDataPermission", refSkipCheckDataPermission)
            && Boolean.parseBoolean(getOption().getVariableValue("skipCheckDataPermission"))) {
            // 跳过数据权限校验
            return;
        }

        // 所有审批单
        ExtendedDataEntity[] extendedDataEntities = getDataEntities();
        List<Long> approveBillIds = new ArrayList<>(extendedDataEntities.length);
        for (ExtendedDataEntity extendedDataEntity : extendedDataEntities) {
            DynamicObject approveBill = extendedDataEntity.getDataEntity();
            approveBillIds.add(approveBill.getLong("id"));
        }
        String operateKey = getOperateKey();
        ApproveBillOperationEnum approveBillOperationEnum = ApproveBillOperationEnum.getApproveBillOperationEnum(operateKey);
        if (approveBillOperationEnum == null) {
            LOGGER.error("unknown operateKey：{}", operateKey);
            // An unknown operate key is only logged, and no bill is rejected for it.
            return;
        }
        // 审批单权限校验
        Map<Long, Boolean> approveBillGrpPermMaps = HSASCalApproveBillHelper
            .validateGrpPerm(getCheckRightAppId("/UHMBBGZQ65X"), approveBillOperationEnum.getPermItemId(), approveBillIds);
        if (approveBillGrpPermMaps == null) {
            return;
        }
        // 添加失败原因
        for (ExtendedDataEntity extendedDataEntity : extendedDataEntities) {
            DynamicObject approveBill = extendedDataEntity.getDataEntity();
            long approveBillId = approveBill.getLong("id");
            if (!approveBillGrpPermMaps.get(approveBillId)) {
                this.addFatalErrorMessage(extendedDataEntity, ResManager.loadKDString("您仅有审批单的部分数据权限，无法进行操作。",
                        "CalApproveCreateBillValidator_5", "swc-hsas-opplugin"));
            }
        }
    }
}
