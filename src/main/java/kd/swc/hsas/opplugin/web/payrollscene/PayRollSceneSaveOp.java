/*
 * Save operation for payroll scenes. It registers PayRollSceneSaveValidator and loads the fields
 * it checks or clears. Before the save transaction, it removes the payslip settings from scenes
 * where issuing payslips is turned off. For every scene it also clears callistrule and all
 * entryentity rows.
 */
package kd.swc.hsas.opplugin.web.payrollscene;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.swc.hsas.opplugin.validator.payrollscene.PayRollSceneSaveValidator;
import kd.swc.hsbp.opplugin.web.SWCDataBaseOp;

/**
 * @Description 薪酬场景保存操作
 */
public final class PayRollSceneSaveOp extends SWCDataBaseOp {
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // Entry fields are listed as entryentity.field paths so that they are loaded on the entry
        // rows.
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("entryentity.attachcondition");
        fieldKeys.add("entryentity.calbordermulbd");
        fieldKeys.add("lssuepayslip");
        fieldKeys.add("releasesalaryslip");
        fieldKeys.add("salaryslipview");
        fieldKeys.add("groupcontent");
        fieldKeys.add("periodtype");
        fieldKeys.add("calrule");
        fieldKeys.add("callistview");
        fieldKeys.add("callistrule");

    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new PayRollSceneSaveValidator());
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        DynamicObject[] dataEntities = e.getDataEntities();
        // A null or empty batch is skipped.
        if(dataEntities != null && dataEntities.length > 0) {
            for (DynamicObject payrollSceneInfo : dataEntities) {
                if(!payrollSceneInfo.getBoolean("lssuepayslip")){
                    //未开启发放工资条，删除发放工资条配置信息和发放工资条展示信息
                    payrollSceneInfo.set("releasesalaryslip",null);
                    payrollSceneInfo.set("salaryslipview",null);
                }
                // callistrule and the entryentity rows are cleared on every scene, whatever
                // lssuepayslip is, so this save never keeps any entry rows.
                payrollSceneInfo.set("callistrule",null);
                DynamicObjectCollection entryColl = payrollSceneInfo.getDynamicObjectCollection("entryentity");
                entryColl.clear();
            }
        }
    }
}
