/*
 * Delete operation for pay schedules. It loads startdate and enddate and adds
 * PayScheduleDelValidator after the base validators. It adds no processing of its own.
 */
package kd.swc.hsas.opplugin.web.payschedule;

import java.util.List;

import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.swc.hsas.opplugin.validator.payschedule.PayScheduleDelValidator;
import kd.swc.hsbp.opplugin.web.SWCDataBaseOp;

/**
 * @Description 周期跟踪管理删除
 */
public final class PayScheduleDeleteOp extends SWCDataBaseOp {
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("startdate");
        fieldKeys.add("enddate");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new PayScheduleDelValidator());
    }
}
