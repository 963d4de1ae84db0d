/*
 * Maintains approval bill templates across several operations. On save it marks each template
 * effective, and a true onlyValidate option cancels the operation so that only the checks run.
 * After confirmchange, audit or changesave it reloads the related hsas_approvebilltpl records,
 * rebuilds each one with ApproveSettingHelper.assembleData and saves them. The three paths differ
 * only in which rows they pick: the source versions, the record together with its boid, or the
 * rows sharing a boid that have datastatus -3.
 */
package kd.swc.hsas.opplugin.web.approve;

import com.google.common.collect.Lists;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.swc.hsas.business.approve.ApproveSettingHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCEntityServiceHelper;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 审批单模板保存前数据更新
 */

public final class CalApproveBillTplOp extends AbstractOperationServicePlugIn {

	@Override
	public void beforeExecuteOperationTransaction(BeforeOperationArgs args) {
		String action = this.getOption().getVariableValue("onlyValidate", "");
		// Only the exact string true cancels; a missing variable defaults to an empty string and
		// the operation proceeds. The iseffect flag below is still set when the operation is
		// cancelled.
		if (StringUtils.equals(action, "true")) {
			args.setCancel(true);// 只校验单据，不执行保存操作。
		}
		if ("save".equals(args.getOperationKey())) {
			DynamicObject[] dataEntities = args.getDataEntities();
			if (!ArrayUtils.isEmpty(dataEntities)) {
				for (DynamicObject dataEntity : dataEntities) {
					dataEntity.set("iseffect", Boolean.TRUE);
				}
			}
		}
	}

	@Override
	public void endOperationTransaction(EndOperationTransactionArgs args) {
		String key = args.getOperationKey();
		DynamicObject[] dataEntities = args.getDataEntities();

		// Any other operation key leaves the stored templates untouched.
		if ("confirmchange".equals(key)) {
			updateBoDatas(dataEntities);
		} else if ("audit".equals(key)) {
			updateVerDatas(dataEntities);
		} else if ("changesave".equals(key)) {
			updateTmpDatas(dataEntities);
		}
	}

	private void updateVerDatas(final DynamicObject[] dataEntities) {
		List<Long> vids = Lists.newArrayListWithCapacity(dataEntities.length);
		for (DynamicObject dataEntity : dataEntities) {
			// Audit rebuilds the record named by sourcevid, not the audited record itself.
			vids.add(dataEntity.getLong("sourcevid"));
		}
		final SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_approvebilltpl");
		QFilter qfilter = new QFilter("id", "in", vids);
		String selectProperties = SWCEntityServiceHelper.getSelectProperties("hsas_approvebilltpl");
		// All properties of the entity are selected, so the later save writes complete objects.
		DynamicObject[] dynamicObjects = helper.query(selectProperties, new QFilter[] { qfilter }, null);
		this.assembleDatas(dynamicObjects);
		helper.save(dynamicObjects);
	}

	private void updateBoDatas(DynamicObject[] dataEntities) {
		List<Long> ids = Lists.newArrayListWithCapacity(dataEntities.length);
		for (DynamicObject dataEntity : dataEntities) {
			// Both the business object id and the record's own id are queried, so the base row and
			// the changed row are both rebuilt. If the two ids are equal, the in filter returns
			// that row once.
			ids.add(dataEntity.getLong("boid"));
			ids.add(dataEntity.getLong("id"));
		}
		final SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_approvebilltpl");
		QFilter qfilter = new QFilter("id", "in", ids);
		String selectProperties = SWCEntityServiceHelper.getSelectProperties("hsas_approvebilltpl");
		DynamicObject[] dynamicObjects = helper.query(selectProperties, new QFilter[] { qfilter }, null);
		this.assembleDatas(dynamicObjects);
		helper.save(dynamicObjects);
	}

	private void updateTmpDatas(DynamicObject[] dataEntities) {
		List<Long> boids = Lists.newArrayListWithCapacity(dataEntities.length);
		for (DynamicObject dataEntity : dataEntities) {
			boids.add(dataEntity.getLong("boid"));
		}
		final SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_approvebilltpl");
		QFilter qfilter = new QFilter("boid", "in", boids);
		// Narrows the selection to rows of these boids whose datastatus is -3.
		qfilter.and("datastatus", "=", "-3");
		String selectProperties = SWCEntityServiceHelper.getSelectProperties("hsas_approvebilltpl");
		DynamicObject[] dynamicObjects = helper.query(selectProperties, new QFilter[] { qfilter }, null);
		this.assembleDatas(dynamicObjects);
		helper.save(dynamicObjects);
	}

	/**
	 * Changes each loaded object in place; the caller saves them afterwards.
	 */
	private void assembleDatas(DynamicObject[] dynamicObjects) {
		for (DynamicObject data : dynamicObjects) {
			ApproveSettingHelper.assembleData(data);
		}
	}

}
