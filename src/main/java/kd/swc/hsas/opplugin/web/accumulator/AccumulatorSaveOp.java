/*
 * Prepares accumulator records for saving in the platform's order. Member-entry fields are loaded
 * first, then AccumulatorSaveValidator checks the records. Before the transaction, each record
 * gets its uniquecode from its number and its member percentages are reset. Inside the
 * transaction, existing records are passed to FormulaHelper, which may propagate name changes.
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
import kd.swc.hsas.opplugin.validator.accumulator.AccumulatorSaveValidator;
import kd.swc.hsbp.business.cal.helper.FormulaHelper;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.opplugin.web.SWCDataBaseOp;

public final class AccumulatorSaveOp extends SWCDataBaseOp {

	@Override
	public void onPreparePropertys(PreparePropertysEventArgs args) {
		List<String> fieldKeys = args.getFieldKeys();
		fieldKeys.add("uniquecode");
		fieldKeys.add("accmemberentry");
		fieldKeys.add("accmemberentry.bizitem");
		fieldKeys.add("accmemberentry.salaryitem");
        fieldKeys.add("accmemberentry.percentfixval");
        fieldKeys.add("accmemberentry.formula");
        fieldKeys.add("accmemberentry.fixparam");
        fieldKeys.add("accmemberentry.accpercenttype");
	}


    @Override
    public void onAddValidators(AddValidatorsEventArgs args) {
        AccumulatorSaveValidator accumulatorSaveValidator = new AccumulatorSaveValidator();
        args.addValidator(accumulatorSaveValidator);
    }

    @Override
	public void beforeExecuteOperationTransaction(BeforeOperationArgs args) {
		String opKey = args.getOperationKey();
		if (SWCStringUtils.equals(opKey, "save")) {
            DynamicObject[] dyObjs = args.getDataEntities();
            for (DynamicObject dynamicObject : dyObjs) {
                String number = dynamicObject.getString("number");
                // The unique code is the prefix AC_ followed by the number, so number 0012 yields
                // AC_0012. It is rebuilt on every save, so changing the number also changes the
                // code.
                dynamicObject.set("uniquecode","AC_" + number);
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
        // A record with no member rows returns at once. Otherwise each row whose accpercenttype is
        // not exactly the string 1 gets a percentfixval of zero: a row with type 2 and value 0.5
        // ends with 0, while a row with type 1 keeps 0.5.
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
        // Only records that already have an id are mapped from id to name, so new records with id
        // 0 add nothing to the rename check.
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
        // getChangeMap receives the AC prefix and an empty map it can fill. updateCalElementName
        // runs only when the returned change map is non-empty, and it receives that same filled
        // map.
        Map<String, String> changeMap = FormulaHelper.getChangeMap(dataMap, "AC", uniqueCodeRelMap);
        if (!changeMap.isEmpty()) {
            FormulaHelper.updateCalElementName(changeMap, uniqueCodeRelMap, "AC");
        }
    }
}
