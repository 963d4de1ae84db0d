/*
 * Prepares accumulator records on submit, following the same path as save. Member-entry fields,
 * including accpercenttype, are loaded and AccumulatorSubmitValidator is registered. Before the
 * transaction, each record gets its uniquecode rebuilt and the fixed percentages of non-fixed rows
 * are cleared. Inside the transaction, names of existing records go through FormulaHelper so that
 * dependent calculation elements can be renamed.
 */
package kd.swc.hsas.opplugin.web.accumulator;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.swc.hsas.opplugin.validator.accumulator.AccumulatorSubmitValidator;
import kd.swc.hsbp.business.cal.helper.FormulaHelper;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.opplugin.web.SWCDataBaseOp;

public final class AccumulatorSubmitOp extends SWCDataBaseOp {

	@Override
	public void onPreparePropertys(PreparePropertysEventArgs args) {
		List<String> fieldKeys = args.getFieldKeys();
		fieldKeys.add("uniquecode");
		fieldKeys.add("accdimitementry");
		fieldKeys.add("accdimitementry.dimitemtype");
		fieldKeys.add("accmemberentry");
		fieldKeys.add("accmemberentry.accmemenddate");
		fieldKeys.add("accmemberentry.memuniquecode");
		fieldKeys.add("accmemberentry.membertype");
		fieldKeys.add("accmemberentry.accmemstartdate");
		fieldKeys.add("accmemberentry.bizitem");
		fieldKeys.add("accmemberentry.salaryitem");
        fieldKeys.add("accmemberentry.formula");
        fieldKeys.add("accmemberentry.fixparam");
        fieldKeys.add("accmemberentry.percentfixval");
        // accpercenttype is loaded here because resetAccMemberPercentFixVal reads it on every
        // member row.
        fieldKeys.add("accmemberentry.accpercenttype");
	}


	@Override
	public void onAddValidators(AddValidatorsEventArgs args) {
		AccumulatorSubmitValidator accumulatorSubmitValidator = new AccumulatorSubmitValidator();
		args.addValidator(accumulatorSubmitValidator);
	}

	@Override
	public void beforeExecuteOperationTransaction(BeforeOperationArgs args) {
        String opKey = args.getOperationKey();
        // The code and percentage steps run only for the operation key submit, and any other key
        // leaves the records untouched.
        if (SWCStringUtils.equals(opKey, "submit")) {
            DynamicObject[] dyObjs = args.getDataEntities();
            for (DynamicObject dynamicObject : dyObjs) {
                String number = dynamicObject.getString("number");
                // Number A01 gives the code AC_A01, and the code is rebuilt on every submit from
                // the current number.
                dynamicObject.set("uniquecode", "AC_" + number);
                //如果累计比例类型不为“输入固定比例”，累计比例固定值置为0
                this.resetAccMemberPercentFixVal(dynamicObject);
            }
        }
    }

    /**
     * 如果累计比例类型不为“输入固定比例”，累计比例固定值置为0
     * @param dynamicObject
     */
    private void resetAccMemberPercentFixVal(DynamicObject dynamicObject) {
        // With no member rows the method returns without changes. For each row, any accpercenttype
        // other than the string 1, including null, forces percentfixval to 0: type 3 with value
        // 0.2 becomes 0, while type 1 with value 0.2 stays 0.2.
        DynamicObjectCollection accMemberEntry = dynamicObject.getDynamicObjectCollection("accmemberentry");
        if (accMemberEntry == null || accMemberEntry.isEmpty()){
            return;
        }
        for (DynamicObject entry : accMemberEntry){
            if (!"1".equals(entry.getString("accpercenttype"))){
                entry.set("percentfixval", BigDecimal.ZERO);
            }
        }
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs args) {
        DynamicObject[] datas = args.getDataEntities();
        // Records still carrying id 0 are left out, so only already-stored records are mapped from
        // id to name.
        Map<Long, String> dataMap= Arrays
                .stream(datas)
                .filter(data -> data.getLong("id") != 0)
                .collect(
                        Collectors.toMap(
                                data -> data.getLong("id"),
                                data -> data.getString("name")
                        )
                );
        Map<String, String> uniqueCodeRelMap = new HashMap<>(16);
        // The empty uniqueCodeRelMap is handed to getChangeMap and then reused, so
        // updateCalElementName is called only for a non-empty change map and gets the same
        // relation map.
        Map<String, String> changeMap = FormulaHelper.getChangeMap(dataMap, "AC", uniqueCodeRelMap);
        if (!changeMap.isEmpty()) {
            FormulaHelper.updateCalElementName(changeMap, uniqueCodeRelMap, "AC");
        }
    }
}
