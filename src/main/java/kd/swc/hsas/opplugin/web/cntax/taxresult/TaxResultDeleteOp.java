/*
 * Deletes the selected tax results and keeps one record per business key flagged as newest. The
 * transaction groups results by business key through TaxResultHelper, collects the ids to remove,
 * and promotes a remaining record when a newest one is removed. It then runs one batch delete and
 * one batch update on hsas_taxresult.
 */
package kd.swc.hsas.opplugin.web.cntax.taxresult;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.swc.hsas.business.cntax.taxresult.TaxResultHelper;
import kd.swc.hsas.opplugin.validator.cntax.taxresult.TaxResultDeleteValidator;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.opplugin.web.SWCDataBaseOp;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 个税结果删除操作插件
 */
public class TaxResultDeleteOp extends SWCDataBaseOp {

	/**
	 * Loads the flags read in the transaction, plus the fields on the entities that are passed to
	 * TaxResultHelper for grouping and keying.
	 */
	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		e.getFieldKeys().add("isnewest");
		e.getFieldKeys().add("usestatus");
		e.getFieldKeys().add("employee");
		e.getFieldKeys().add("taxunit");
		e.getFieldKeys().add("taxcategory");
		e.getFieldKeys().add("belongperiod");
	}

	@Override
	public void onAddValidators(AddValidatorsEventArgs args) {
		args.addValidator(new TaxResultDeleteValidator());
	}


	 @Override
	 public void beginOperationTransaction(BeginOperationTransactionArgs e) {
		 DynamicObject[] taxResultDynArr = e.getDataEntities();
		 boolean isDeleteOtherNoUseData = isDeleteOtherNoUseData();
		 Map<String /*业务key*/, List< DynamicObject >> bizKeyToResultMap = TaxResultHelper
				 .queryBizKeyToTaxResultDynMap(Lists.newArrayList(taxResultDynArr), true, null);
		 // The ids go into a set, so a record reached both as a selection and as an unused sibling
		 // is deleted only once.
		 Set<Object>deleteIds = Sets.newHashSetWithExpectedSize(taxResultDynArr.length);
		 List<DynamicObject> updateDyns = Lists.newArrayListWithExpectedSize(taxResultDynArr.length);
		 for (DynamicObject taxResult : taxResultDynArr) {
			 deleteIds.add(taxResult.getLong("id"));
			 boolean delIsNewest = taxResult.getBoolean("isnewest");
			 List<DynamicObject> sameBizKeyResultDyns = bizKeyToResultMap.get(TaxResultHelper.buildBusinessKey(taxResult));
			 if (!CollectionUtils.isEmpty(sameBizKeyResultDyns)) {
				 DynamicObject nextNewestResult = null;
				 for (DynamicObject dbResultDyn : sameBizKeyResultDyns) {
					 boolean  useStatus = dbResultDyn.getBoolean("usestatus"), isNewest = dbResultDyn.getBoolean("isnewest");
					 // Example: with the option on, a key holding A (not in use, not newest) and B
					 // (in use) deletes A, and B becomes newest if the removed result was newest;
					 // with the option off, A is promoted instead.
					 if (isDeleteOtherNoUseData && !useStatus && !isNewest) {
						 deleteIds.add(dbResultDyn.getLong("id"));
						 continue;
					 }
					 // Only the first record left after the filter, in the order the helper lists
					 // them, is promoted.
					 if (delIsNewest && nextNewestResult == null) {
						 dbResultDyn.set("isnewest", "1");
						 nextNewestResult = dbResultDyn;
					 }
				 }
				 if (nextNewestResult != null) {
					 updateDyns.add(nextNewestResult);
				 }
			 }
		 }
		 SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_taxresult");
		 helper.delete(deleteIds.toArray());
		 // Nothing is updated when no removed result was newest or its key had no record left to
		 // promote.
		 if (!CollectionUtils.isEmpty(updateDyns)) {
			 helper.update(updateDyns.toArray(new DynamicObject[0]));
		 }
	 }





	private boolean isDeleteOtherNoUseData() {
		// Defaults to "0"; any value other than exactly "1", including a missing variable, leaves
		// the extra cleanup off.
		String isDeleteOtherNoUseDataStr = getOption().getVariableValue("isDeleteOtherNoUseData", "0");
		return StringUtils.equals(isDeleteOtherNoUseDataStr, "1");
	}


}
