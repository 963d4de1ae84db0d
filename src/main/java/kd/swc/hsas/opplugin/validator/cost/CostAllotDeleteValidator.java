/*
 * Blocks deletion of a calculation task's cost allocation details in two cases: the task has no
 * calculated persons at all, or allocation detail bills already reference the task. Checks run
 * only when the operation key contains donothing_delcostallot; for any other key validate adds
 * nothing. Each selected entity's own id serves as the calculation task id for both queries, so
 * one or two queries run per entity.
 */
package kd.swc.hsas.opplugin.validator.cost;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.swc.hsas.business.cal.helper.AllotDetailHelper;
import kd.swc.hsas.business.cost.helper.CostCreateAllotDetailHelper;
import kd.swc.hsbp.opplugin.validator.SWCDataBaseValidator;

public class CostAllotDeleteValidator  extends SWCDataBaseValidator {

    private static final Log logger = LogFactory.getLog(CostAllotDeleteValidator.class);

    @Override
    public void validate() {
        // This is a substring match, so any operation key that embeds this text also triggers the
        // checks.
        if (getOperateKey().contains("donothing_delcostallot")) {
            logger.info("CostAllotDeleteValidator validate begin");
            ExtendedDataEntity[] dataEntities = getDataEntities();
            for (ExtendedDataEntity extendedDataEntity : dataEntities) {
                DynamicObject dataEntity = extendedDataEntity.getDataEntity();
                // 收集查询条件
                long calTaskId = dataEntity.getLong("id");
                String selectProperties = "id,allotstatus,person,salaryfile";
                DynamicObject[] calPersonArr =
                    CostCreateAllotDetailHelper.queryCalPersonsByCalTaskList(selectProperties, calTaskId);
                // 核算任务分摊明细为空，提示
                if (calPersonArr == null || calPersonArr.length == 0) {
                    // Reached when the query returns null or an empty array; the allocation bill
                    // query is then skipped for this entity.
                    addMessage(extendedDataEntity, ResManager.loadKDString("核算任务未生成分摊明细，无法删除分摊明细。", "CostAllotDeleteValidator_0",
                        "swc-hsas-opplugin", new Object[0]));
                } else {
                    // 查询分摊单
                    DynamicObjectCollection allotDetailList =
                        AllotDetailHelper.queryAllotDetailBillList("caltask.id", calTaskId);
                    // Any allocation detail bill found by caltask.id blocks deletion, whatever its
                    // status.
                    if (!CollectionUtils.isEmpty(allotDetailList)) {
                        logger.info("CostAllotDeleteValidator allotDetailList is not empty");
                        addMessage(extendedDataEntity,
                            ResManager.loadKDString("分摊明细已生成分配单，不能删除。", "CostAllotDeleteValidator_1", "swc-hsas-opplugin", new Object[0]));
                    }

                }
            }
        }
    }
}
