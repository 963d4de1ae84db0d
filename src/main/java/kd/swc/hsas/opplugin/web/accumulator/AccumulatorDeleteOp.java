/*
 * Handles deletion of accumulator records by loading the enable field on each record and
 * registering AccumulatorDelValidator, which receives those records before anything is removed.
 */
package kd.swc.hsas.opplugin.web.accumulator;

import java.util.List;

import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.swc.hsas.opplugin.validator.accumulator.AccumulatorDelValidator;
import kd.swc.hsbp.opplugin.web.SWCDataBaseOp;

/**
 * @Description 语义累计项删除
 */
public final class AccumulatorDeleteOp extends SWCDataBaseOp {
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> fieldKeys = e.getFieldKeys();
        // enable is the only extra property requested, so any other field the validator needs must
        // also be added here.
        fieldKeys.add("enable");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs args) {
        AccumulatorDelValidator accumulatorDelValidator = new AccumulatorDelValidator();
        args.addValidator(accumulatorDelValidator);
    }

}
