/*
 * Checks pay nodes before they are saved: the number must not be taken by another stored pay node
 * of the same entity.
 */
package kd.swc.hsas.opplugin.validator.cal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.opplugin.validator.SWCDataBaseValidator;

/**
 * 代付节点保存校验器
 */
public class PayNodeSaveValidator extends SWCDataBaseValidator {

    @Override
    public void validate() {
        super.validate();
        SWCDataServiceHelper helper = new SWCDataServiceHelper(getEntityKey());
        for (ExtendedDataEntity dataEntity : getDataEntities()) {
            DynamicObject payNode = dataEntity.getDataEntity();
            QFilter filter = new QFilter("number", "=", payNode.getString("number"));
            filter.and(new QFilter("id", "!=", payNode.getLong("id")));
            if (helper.isExists(new QFilter[] {filter})) {
                addErrorMessage(dataEntity, ResManager.loadKDString("编码“{0}”已存在。", "PayNodeSaveValidator_0",
                    "swc-hsas-opplugin", payNode.getString("number")));
            }
        }
    }
}
