/*
 * Blocks the stop-pay operation for on-hold bills whose stored status lies in a fixed set of
 * disallowed codes. validate indexes the submitted entities by bill id. checkOnHoldStopPay then
 * loads those bills from hsas_onholdbill in one query and checks each stored status against the
 * list. For each blocked bill it builds a localized message naming the employee and either the
 * calc task or the salary file. That message is raised as a fatal error on the entity with the
 * same id.
 */
package kd.swc.hsas.opplugin.validator.onhold;

import java.text.MessageFormat;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.enums.OnHoldStatusEnum;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.opplugin.validator.SWCDataBaseValidator;

/**
 * <b>节点描述:保留发放单终止发放校验器。</b>
 */
public class OnHoldBillStopPayValidator extends SWCDataBaseValidator {
    private static final String SWC_HSAS_OPPLUGIN = "swc-hsas-opplugin";
    /**
     * Prefix for the messages' resource keys; for example, SIMPLE_NAME + "_0" gives
     * "OnHoldBillStopPayValidator_0".
     */
    private static final String SIMPLE_NAME = OnHoldBillStopPayValidator.class.getSimpleName();
    /*
     * 不允许进行终止发放的保留发放单状态
     */
    private final static List<String> ONHOLDSTATUS_UNALLOWEDSTOPPAY =
            Arrays.asList(new String[]{OnHoldStatusEnum.STATUS_SAVE.getCode() + "", OnHoldStatusEnum.STATUS_RELEASE.getCode() + "",
                    OnHoldStatusEnum.STATUS_STOPPAY.getCode() + "", OnHoldStatusEnum.STATUS_TOPAY.getCode() + "", OnHoldStatusEnum.ABANDON.getCode() + ""});

    /**
     * 按保留发放单id收集数据行后校验是否允许终止发放
     */
    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        // Keying by bill id lets query rows be matched back to their entity. If two entities share
        // an id, the later one wins and only it can receive the error.
        Map<Long, ExtendedDataEntity> onHoldIdToEntityMap = new HashMap<>(dataEntities.length);

        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject temObj = dataEntity.getDataEntity();
            onHoldIdToEntityMap.put(temObj.getLong("id"), dataEntity);
        }

        // This runs only after every entity is mapped, so a single query covers the whole batch
        // instead of one query per bill.
        this.checkOnHoldStopPay(onHoldIdToEntityMap);
    }

    /**
     * 状态不允许终止发放的保留发放单添加错误信息
     */
    private void checkOnHoldStopPay(Map<Long, ExtendedDataEntity> onHoldIdToEntityMap) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_onholdbill");
        // Only the collected ids are queried, and the status checked is the stored one, not the
        // submitted value. An id with no stored row returns nothing and so gets no message.
        QFilter qFilter = new QFilter("id", "in", onHoldIdToEntityMap.keySet());
        DynamicObject[] dynamicObjects = helper.query("id,status,caltask.number,employee,salaryfile.number", new QFilter[]{qFilter});
        for (DynamicObject dynamicObject : dynamicObjects) {
            // The status is read as a string because the disallowed list holds codes turned into
            // strings; for example, code 1 becomes "1". indexOf then matches with String.equals.
            String onHoldStatus = dynamicObject.getString("status");
            if (ONHOLDSTATUS_UNALLOWEDSTOPPAY.indexOf(onHoldStatus) >= 0) {
                String employeeName = dynamicObject.getString("employee.name");
                String employeeNum = dynamicObject.getString("employee.empnumber");
                String calTaskNum = dynamicObject.getString("caltask.number");
                String salaryFileNum = dynamicObject.getString("salaryfile.number");
                // The status is parsed back to an int so the switch can branch on the raw number.
                int status = Integer.parseInt(onHoldStatus);
                String msg = null;
                // Each case picks the wording for its status. Within a case, a bill with no calc
                // task number is named by its salary file number; otherwise it is named by the
                // task number.
                switch (status) {
                    case 0:
                        // SWCStringUtils.equals(null, calTaskNum) is true when no task number was
                        // read, which selects the salary-file wording.
                        if (SWCStringUtils.equals(null, calTaskNum)) {
                            msg = MessageFormat.format(ResManager.loadKDString("{0}({1})：薪资档案({2})为{3}状态，无法进行终止发放，请先进行停缓发再终止发放。",
                                    SIMPLE_NAME + "_0", SWC_HSAS_OPPLUGIN, new Object[]{}), employeeName, employeeNum, salaryFileNum, OnHoldStatusEnum.STATUS_SAVE.getDesc());
                        } else {
                            msg = MessageFormat.format(ResManager.loadKDString("{0}({1})：核算任务({2})为{3}状态，无法进行终止发放，请先进行停缓发再终止发放。",
                                    SIMPLE_NAME + "_1", SWC_HSAS_OPPLUGIN, new Object[]{}), employeeName, employeeNum, calTaskNum, OnHoldStatusEnum.STATUS_SAVE.getDesc());
                        }

                        break;
                    case 1:
                        if (SWCStringUtils.equals(null, calTaskNum)) {
                            msg = MessageFormat.format(ResManager.loadKDString("{0}({1})：薪资档案({2}){3}，无法进行终止发放操作。",
                                    SIMPLE_NAME + "_2", SWC_HSAS_OPPLUGIN, new Object[]{}), employeeName, employeeNum, salaryFileNum, OnHoldStatusEnum.STATUS_RELEASE.getDesc());
                        } else {
                            msg = MessageFormat.format(ResManager.loadKDString("{0}({1})：核算任务({2}){3}，无法进行终止发放操作。",
                                    SIMPLE_NAME + "_3", SWC_HSAS_OPPLUGIN, new Object[]{}), employeeName, employeeNum, calTaskNum, OnHoldStatusEnum.STATUS_RELEASE.getDesc());
                        }

                        break;
                    case 3:
                        if (SWCStringUtils.equals(null, calTaskNum)) {
                            msg = MessageFormat.format(ResManager.loadKDString("{0}({1})：薪资档案({2}){3}，无法进行终止发放操作。",
                                    SIMPLE_NAME + "_2", SWC_HSAS_OPPLUGIN, new Object[]{}), employeeName, employeeNum, salaryFileNum, OnHoldStatusEnum.STATUS_TOPAY.getDesc());
                        } else {
                            msg = MessageFormat.format(ResManager.loadKDString("{0}({1})：核算任务({2}){3}，无法进行终止发放操作。",
                                    SIMPLE_NAME + "_3", SWC_HSAS_OPPLUGIN, new Object[]{}), employeeName, employeeNum, calTaskNum, OnHoldStatusEnum.STATUS_TOPAY.getDesc());
                        }

                        break;
                    case 4:
                        if (SWCStringUtils.equals(null, calTaskNum)) {
                            msg = MessageFormat.format(ResManager.loadKDString("{0}({1})：薪资档案({2})已{3}，无法进行终止发放操作。",
                                    SIMPLE_NAME + "_4", SWC_HSAS_OPPLUGIN, new Object[]{}), employeeName, employeeNum, salaryFileNum, OnHoldStatusEnum.STATUS_STOPPAY.getDesc());
                        } else {
                            msg = MessageFormat.format(ResManager.loadKDString("{0}({1})：核算任务({2})已{3}，无法进行终止发放操作。",
                                    SIMPLE_NAME + "_5", SWC_HSAS_OPPLUGIN, new Object[]{}), employeeName, employeeNum, calTaskNum, OnHoldStatusEnum.STATUS_STOPPAY.getDesc());
                        }

                        break;
                    case 5:
                        if (SWCStringUtils.equals(null, calTaskNum)) {
                            msg = MessageFormat.format(ResManager.loadKDString("{0}({1})：薪资档案({2})已废弃，无法进行终止发放操作。",
                                    SIMPLE_NAME + "_6", SWC_HSAS_OPPLUGIN, new Object[]{}), employeeName, employeeNum, salaryFileNum, OnHoldStatusEnum.STATUS_STOPPAY.getDesc());
                        } else {
                            msg = MessageFormat.format(ResManager.loadKDString("{0}({1})：核算任务({2})已废弃，无法进行终止发放操作。",
                                    SIMPLE_NAME + "_7", SWC_HSAS_OPPLUGIN, new Object[]{}), employeeName, employeeNum, calTaskNum, OnHoldStatusEnum.STATUS_STOPPAY.getDesc());
                        }
                }

                // The error is fatal and is attached to the entity found by this row's id, so the
                // message lands on the submitted row that maps to this stored bill.
                this.addFatalErrorMessage(onHoldIdToEntityMap.get(dynamicObject.getLong("id")), msg);
            }
        }
    }
}
