/*
 * Applies a bulk change to hsas_insurancedata rows once InsuranceDataChangeValidator is
 * registered: the withhold date, withhold type and payroll group come from the operation's option
 * variables. Each selected row is given these values plus the current user and time, then all rows
 * are saved together.
 */
package kd.swc.hsas.opplugin.web.insurance;

import java.text.ParseException;
import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.swc.hsas.opplugin.validator.insurance.InsuranceDataChangeValidator;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.opplugin.web.SWCDataBaseOp;

public final class InsuranceDataChangeOp extends SWCDataBaseOp{
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        e.getFieldKeys().add("withholddate");
        e.getFieldKeys().add("withholdtype");
        e.getFieldKeys().add("sinsurperiodnumber");
        e.getFieldKeys().add("usestatus");
        e.getFieldKeys().add("employee.name");
        e.getFieldKeys().add("payrollgroup");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new InsuranceDataChangeValidator());
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e ) {
        String withholddateStr = getOption().getVariableValue("withholddate");
        String withholdtype = getOption().getVariableValue("withholdtype");
        String payrollgroup = getOption().getVariableValue("payrollgroup");
        Long payrollgrpId = null;
        Date withholddate;

        try {
            // The date option must match the pattern yyyy-MM; a value that does not raises
            // ParseException, which is wrapped in a KDBizException carrying the parser's message.
            withholddate = SWCDateTimeUtils.parseDate(withholddateStr,"yyyy-MM");
            // An empty payroll group leaves payrollgrpId null, and that null is written to the
            // payrollgroup field of every row in the loop below.
            if(SWCStringUtils.isNotEmpty(payrollgroup)) {
                payrollgrpId = Long.parseLong(payrollgroup);
            }
        }catch(ParseException ex) {
            throw new KDBizException(ex, new ErrorCode("",ex.getMessage()));
        }

        // The time and user are read once, so all rows in one operation share the same modifier
        // and modifytime.
        Date now = new Date();
        long currUserId = RequestContext.get().getCurrUserId();

        DynamicObject[] dataEntities = e.getDataEntities();
        for(DynamicObject dataEntity:dataEntities) {
            dataEntity.set("withholdtype", withholdtype);
            dataEntity.set("withholddate", withholddate);
            dataEntity.set("modifier",currUserId);
            dataEntity.set("modifytime",now);
            dataEntity.set("payrollgroup",payrollgrpId);
        }
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_insurancedata");
        helper.save(dataEntities);
    }
}
