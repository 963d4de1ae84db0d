/*
 * Guards the mark-as-sent and cancel-send operations so that each one only moves a record out of
 * the opposite status. validate maps the operation key to the status that would make the action
 * pointless. checkSendStatus then flags every record already in that status with a fatal error
 * naming the employee. Records are checked one by one, so a mixed batch fails only for the
 * offending records.
 */
package kd.swc.hsas.opplugin.validator.cntax.taxpersonrecord;

import java.text.MessageFormat;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.opplugin.validator.SWCDataBaseValidator;

/**
 * 税务人员档案标记已报送、撤销报送操作校验
 *
 */
public class TaxPersonRecordSendValidator extends SWCDataBaseValidator {

    @Override
    public void validate() {
        String operateKey = this.getOperateKey();
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        // For donothing_marksended the blocking status is "sended", and for donothing_cancelsend
        // it is "unsend". Any other key skips validation.
        if (SWCStringUtils.equals(operateKey, "donothing_marksended")){
            checkSendStatus(dataEntities, "sended");
        }else if (SWCStringUtils.equals(operateKey, "donothing_cancelsend")){
            checkSendStatus(dataEntities, "unsend");
        }
    }

    /**
     * 报送操作校验 - 只能标记报送状态为“未报送”，只能撤销报送状态为“已报送”
     */
    private void checkSendStatus(ExtendedDataEntity[] dataEntities, String checkStatus){
        for (ExtendedDataEntity dataEntity : dataEntities){
            DynamicObject taxPersonRecordObj = dataEntity.getDataEntity();
            String sendStatus = taxPersonRecordObj.getString("sendstatus");
            // 报送状态已是目标状态
            if (SWCStringUtils.equals(sendStatus, checkStatus)){
                // 工号
                String empNumber = taxPersonRecordObj.getString("employee.empnumber");
                // 职员
                String name = taxPersonRecordObj.getString("employee.name");
                // The message is chosen from checkStatus, not from the operation key. Both texts
                // come from keys in the same resource group.
                if (SWCStringUtils.equals(checkStatus, "sended")){
                    // 操作失败，只能标记报送状态为“未报送”的数据。
                    String errorMsg = MessageFormat.format(ResManager.loadKDString("{0}{1}：操作失败，只能标记报送状态为“未报送”的数据。",
                            "TaxPersonRecordMarkSendedValidator_0", "swc-hsas-opplugin"), empNumber, name);
                    this.addFatalErrorMessage(dataEntity, errorMsg);
                }else if (SWCStringUtils.equals(checkStatus, "unsend")){
                    // 操作失败，只能撤销报送状态为“已报送”的数据。
                    String errorMsg = MessageFormat.format(ResManager.loadKDString("{0}{1}：操作失败，只能撤销报送状态为“已报送”的数据。",
                            "TaxPersonRecordMarkSendedValidator_3", "swc-hsas-opplugin"), empNumber, name);
                    this.addFatalErrorMessage(dataEntity, errorMsg);
                }
            }
        }
    }
}
