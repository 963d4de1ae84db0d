/*
 * Checks calculation records before their salary slips are printed: only records whose
 * calculation has been audited (audited, or in or past approval) have a slip to print.
 */
package kd.swc.hsas.opplugin.validator.cal;

import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.swc.hsbp.common.enums.CalStateEnum;
import kd.swc.hsbp.opplugin.validator.SWCDataBaseValidator;

/**
 * 工资条打印校验器
 */
public class SalarySlipPrintValidator extends SWCDataBaseValidator {

    private static final List<String> PRINTABLE = Arrays.asList(CalStateEnum.AUDIT.getCode(),
        CalStateEnum.APPROVAL.getCode(), CalStateEnum.WAIT_APPROVALED.getCode(), CalStateEnum.APPROVALING.getCode(),
        CalStateEnum.APPROVALED.getCode(), CalStateEnum.APPROVALED_NOT_PASS.getCode());

    @Override
    public void validate() {
        super.validate();
        for (ExtendedDataEntity dataEntity : getDataEntities()) {
            if (!PRINTABLE.contains(dataEntity.getDataEntity().getString("calstatus"))) {
                addErrorMessage(dataEntity, ResManager.loadKDString("只能打印已审核的核算记录的工资条。",
                    "SalarySlipPrintValidator_0", "swc-hsas-opplugin"));
            }
        }
    }
}
