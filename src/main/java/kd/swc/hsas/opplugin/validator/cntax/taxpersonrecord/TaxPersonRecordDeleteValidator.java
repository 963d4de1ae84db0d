/*
 * Stops deletion of tax person records that have already been sent. validate runs the check only
 * when the operation key is "delete", and checkDeleteStatus then walks every record in the batch.
 * Each record whose sendstatus is "sended" gets its own fatal error with the employee number and
 * name. One batch can therefore return several messages while its other records stay valid.
 */
package kd.swc.hsas.opplugin.validator.cntax.taxpersonrecord;

import java.text.MessageFormat;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.opplugin.validator.SWCDataBaseValidator;

/**
 * 税务人员档案删除操作校验
 *
 */
public class TaxPersonRecordDeleteValidator extends SWCDataBaseValidator {

    @Override
    public void validate() {
        String operateKey = this.getOperateKey();
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        // Other operation keys bound to this validator pass with no checks at all.
        if (SWCStringUtils.equals(operateKey, "delete")){
            checkDeleteStatus(dataEntities);
        }
    }

    /**
     * 删除操作校验 - 只能删除未报送的数据
     *
     * @param dataEntities 数据集合
     */
    private void checkDeleteStatus(ExtendedDataEntity[] dataEntities){
        for (ExtendedDataEntity dataEntity : dataEntities){
            DynamicObject taxPersonRecordObj = dataEntity.getDataEntity();
            String sendStatus = taxPersonRecordObj.getString("sendstatus");
            // 报送状态：已报送
            if (SWCStringUtils.equals(sendStatus, "sended")){
                // 工号
                String empNumber = taxPersonRecordObj.getString("employee.empnumber");
                // 职员
                String name = taxPersonRecordObj.getString("employee.name");
                // 无法删除，原因：只能删除报送状态为“未报送”的数据。
                String errorMsg = MessageFormat.format(ResManager.loadKDString("{0}{1}：删除失败，只能删除报送状态为“未报送”的数据。",
                        "TaxPersonRecordDeleteValidator_1", "swc-hsas-opplugin"), empNumber, name);
                this.addFatalErrorMessage(dataEntity, errorMsg);
            }
        }
    }
}
