/*
 * Checks bills before undo. Each bill is re-read by id from hsas_onholdbill, and every bill whose
 * stored status is not STATUS_STOPPAY gets a fatal error, so only stop-pay bills pass. The message
 * names the salary file when the bill has no calculation task number, and the task otherwise.
 */
package kd.swc.hsas.opplugin.validator.onhold;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.enums.OnHoldStatusEnum;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.opplugin.validator.SWCDataBaseValidator;

public class OnHoldBillUndoValidator extends SWCDataBaseValidator {
    private static final String  SWC_HSAS_OPPLUGIN = "swc-hsas-opplugin";
    private static final String  SIMPLE_NAME = OnHoldBillUndoValidator.class.getSimpleName();

    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = this.getDataEntities();

        // Maps bill id to entity so that rows queried by id can be traced back to the entity that
        // receives the error. A duplicate id keeps the last entity.
        Map<Long, ExtendedDataEntity> onHoldIdToEntityMap = new HashMap(dataEntities.length);
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject temObj = dataEntity.getDataEntity();
            onHoldIdToEntityMap.put(temObj.getLong("id"), dataEntity);
        }


        checkOnHoldStopPay(onHoldIdToEntityMap);
    }

    /**
     * 撤销时校验停缓发单是否为终止发放状态
     * @param onHoldIdToEntityMap
     */
    private void checkOnHoldStopPay(Map<Long, ExtendedDataEntity> onHoldIdToEntityMap) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_onholdbill");
        QFilter qFilter = new QFilter("id", "in", onHoldIdToEntityMap.keySet());
        // Only rows found by id are checked, so an id with no stored bill gets no error here.
        DynamicObject[] dynamicObjects = helper.query("id,status,caltask.number,employee,salaryfile.number",
                new QFilter[]{qFilter});
        for (DynamicObject dynamicObject : dynamicObjects) {
            String onHoldStatus = dynamicObject.getString("status");
            if(!SWCStringUtils.equals(onHoldStatus,String.valueOf(OnHoldStatusEnum.STATUS_STOPPAY.getCode()))){
                String employeeName = dynamicObject.getString("employee.name");
                String employeeNum = dynamicObject.getString("employee.empnumber");
                String calTaskNum = dynamicObject.getString("caltask.number");
                String salaryFileNum = dynamicObject.getString("salaryfile.number");
                String msg = null;
                // A calculation task number that compares equal to null is treated as a task-less
                // bill, and the salary file number is shown. Otherwise the task number is shown.
                if(SWCStringUtils.equals(null, calTaskNum)){
                    msg = MessageFormat
                            .format(ResManager.loadKDString("{0}({1})：薪资档案({2})不为终止发放状态，无法进行撤销操作。", SIMPLE_NAME+"_0",
                                    SWC_HSAS_OPPLUGIN),employeeName,employeeNum,salaryFileNum);

                }else {
                    msg = MessageFormat
                            .format(ResManager.loadKDString("{0}({1})：核算任务({2})不为终止发放状态，无法进行撤销操作。", SIMPLE_NAME+"_1",
                                    SWC_HSAS_OPPLUGIN),employeeName,employeeNum,calTaskNum);
                }
                // Attaches the message to the entity matched through the stored bill id.
                this.addFatalErrorMessage(onHoldIdToEntityMap.get(dynamicObject.getLong("id")), msg);
            }
        }
    }


}
