/*
 * Loads the header fields and the cfgtreeent and stepdefpageent entry fields, then registers
 * CalStepCfgSubmitValidator. The validator can only read properties listed in onPreparePropertys,
 * so the two methods must stay in step.
 */
package kd.swc.hsas.opplugin.web.calstep;

import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.swc.hsas.opplugin.validator.calstep.CalStepCfgSubmitValidator;
import kd.swc.hsbp.opplugin.web.SWCDataBaseOp;

/**
 * @Description 核算流程配置提交/完成按钮
 */
public final class CalStepCfgSubmitOp extends SWCDataBaseOp {
    @Override
    public void onPreparePropertys(final PreparePropertysEventArgs e) {
        // Removing a key here leaves that property unloaded on the entities the validator
        // receives.
        e.getFieldKeys().add("name");
        e.getFieldKeys().add("number");
        // Both tree-entry row id and pid are loaded, so each row's parent reference and its own id
        // are available together.
        e.getFieldKeys().add("cfgtreeent");
        e.getFieldKeys().add("cfgtreeent.pid");
        e.getFieldKeys().add("cfgtreeent.id");
        e.getFieldKeys().add("cfgtreeent.stepname");
        e.getFieldKeys().add("cfgtreeent.substepname");
        e.getFieldKeys().add("cfgtreeent.entity");
        e.getFieldKeys().add("cfgtreeent.iscalpersonfilter");
        e.getFieldKeys().add("cfgtreeent.calpersontarget");
        e.getFieldKeys().add("cfgtreeent.calpersonfield");
        e.getFieldKeys().add("cfgtreeent.istaskfilter");
        e.getFieldKeys().add("cfgtreeent.tasktarget");
        e.getFieldKeys().add("cfgtreeent.taskfield");
        e.getFieldKeys().add("cfgtreeent.isperiodfilter");
        e.getFieldKeys().add("cfgtreeent.periodstartfield");
        e.getFieldKeys().add("cfgtreeent.periodendfield");
        e.getFieldKeys().add("cfgtreeent.periodtarget");
        e.getFieldKeys().add("cfgtreeent.filtercondition");
        // Step page rows bring caltaskstatus and stepentid along with the entry itself.
        e.getFieldKeys().add("stepdefpageent");
        e.getFieldKeys().add("stepdefpageent.caltaskstatus");
        e.getFieldKeys().add("stepdefpageent.stepentid");
    }

    @Override
    public void onAddValidators(final AddValidatorsEventArgs e) {
        e.addValidator(new CalStepCfgSubmitValidator());
    }

}
