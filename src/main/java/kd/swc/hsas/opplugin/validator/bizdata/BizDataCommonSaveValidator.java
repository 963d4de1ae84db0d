/*
 * Validates business data rows on save in three stages. permissionValidator keeps a running row
 * count in an app cache and clears a local cache named "bd" once the count reaches 50000.
 * checkSaveData checks each row's business item, data value and currency. checkModifyData compares
 * rows with their stored copies and refuses changes that BizDataHelper.isEnableModifyOrDelete
 * rejects; it is skipped for the four operate types listed in validate. Each stage logs its
 * elapsed milliseconds.
 */
package kd.swc.hsas.opplugin.validator.bizdata;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.LocalMemoryCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.swc.hsas.business.bizdata.BizDataHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.util.SWCObjectUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.opplugin.validator.SWCDataBaseValidator;

public class BizDataCommonSaveValidator extends SWCDataBaseValidator {

	public static final Log log = LogFactory.getLog(BizDataCommonSaveValidator.class);

	/**
	 * Names the app cache that holds the dealNum counter, which every call of permissionValidator
	 * reads and updates.
	 */
	private static final String HSAS_BIZDATA_CACHE_KEY = "hsas_bizdata_cache_key";

	@Override
	public void validate() {
		long startTime = System.currentTimeMillis();
		permissionValidator(dataEntities);
		checkSaveData(dataEntities);
		Map<String, String> variables = this.getOption().getVariables();

		String operateType = variables.get("operateType");
		// A missing operateType is null, matches none of the four values, and so still runs the
		// modify check.
		if (!SWCStringUtils.equals(operateType, "updatebsedbsled") && !SWCStringUtils.equals(operateType, "updatebsed")
				&& !SWCStringUtils.equals(operateType, "updatebsled")
				&& !SWCStringUtils.equals(operateType, "abandonsave")) {
			checkModifyData(dataEntities);
		}
		log.info("BizDataCommonSaveValidator.validate use:{}", System.currentTimeMillis() - startTime);
	}

	private void checkSaveData(ExtendedDataEntity[] dataEntities) {
		long startTime = System.currentTimeMillis();
		for (ExtendedDataEntity dataEntity : dataEntities) {
			DynamicObject data = dataEntity.getDataEntity();
			DynamicObject bizItem = data.getDynamicObject("bizitem");
			if (!ObjectUtils.isEmpty(bizItem)) {
				String calssification = bizItem.getString("classification");
				// A referenced item with classification "1" gets the "not found" import error,
				// which includes the item number.
				if (SWCObjectUtils.equals("1", calssification)) {
					String errorMsg = ResManager.loadKDString("业务项目编码“{0}”未找到，导入失败。", "BizDataValidator_43",
							"swc-hsas-opplugin", new Object[0]);
					errorMsg = MessageFormat.format(errorMsg, new Object[] { bizItem.getString("number") });
					// 添加错误信息
					this.addMessage(dataEntity, errorMsg, ErrorLevel.FatalError);
				}
			}
			if (ObjectUtils.isEmpty(bizItem)) {
				continue;
			}
			long dataTypeId = bizItem.getLong("datatype.id");
			// 该数据类型下业务数据值不能为空
			if (1030L == dataTypeId) {
				String dataVal = data.getString("datavalue");
				if (SWCStringUtils.isEmpty(dataVal)) {
					String errorMsg = ResManager.loadKDString("业务数据值不能为空。", "BizDataValidator_46",
							"swc-hsas-opplugin", new Object[0]);
					// 添加错误信息
					this.addMessage(dataEntity, errorMsg, ErrorLevel.FatalError);
				}
			}
			// 非金额类型不可以填写币种
			if (1020L != dataTypeId) {
				DynamicObject currencyObj = data.getDynamicObject("currency");
				if (!SWCObjectUtils.isEmpty(currencyObj)) {
					String errorMsg = ResManager.loadKDString("业务项目为非金额类型，请勿填写币种。",
							"BizDataCommonSaveValidator_2", "swc-hsas-opplugin", new Object[0]);
					this.addMessage(dataEntity, errorMsg, ErrorLevel.FatalError);
				}
			}
		}
		log.info("BizDataCommonSaveValidator.checkSaveData use:{}", System.currentTimeMillis() - startTime);

	}

	private void checkModifyData(ExtendedDataEntity[] dataEntities) {
		long startTime = System.currentTimeMillis();

		// The ids are gathered so that all stored rows load in one query rather than one query per
		// row.
		Set<Long> idSet = new HashSet<>(16);
		for (ExtendedDataEntity dataEntity : dataEntities) {
			DynamicObject bizData = dataEntity.getDataEntity();
			idSet.add(bizData.getLong("id"));
		}

		SWCDataServiceHelper helper = new SWCDataServiceHelper(entityKey);
		QFilter filter = new QFilter("id", "in", idSet);

		DynamicObject[] bizDatas = helper.loadDynamicObjectArray(filter.toArray());
		Map<Long, DynamicObject> bizDataMap = new HashMap<>(16);
		for (DynamicObject bizData : bizDatas) {
			bizDataMap.put(bizData.getLong("id"), bizData);
		}

		for (ExtendedDataEntity dataEntity : dataEntities) {
			DynamicObject bizData = dataEntity.getDataEntity();
			DynamicObject bizDataFromDB = bizDataMap.get(bizData.getLong("id"));
			// A row with no stored copy is skipped, and later rows in the batch are still
			// checked.
			if (bizDataFromDB == null) {
				continue;
			}
			// The stored copy, not the edited one, decides whether the change is allowed.
			if (!BizDataHelper.isEnableModifyOrDelete(bizDataFromDB)) {
				String errorMsg = ResManager.loadKDString("仅支持“数据来源”为“手工新增”、“数据状态”为“可用”且未被使用的数据修改。",
						"BizDataCommonSaveValidator_1", "swc-hsas-opplugin", new Object[0]);
				this.addErrorMessage(dataEntity, errorMsg);
			}
		}
		log.info("BizDataCommonSaveValidator.checkModifyData use:{}", System.currentTimeMillis() - startTime);
	}

	/**
	 * 累计处理数据达到 5W 条后，清理 bd 对象缓存并重新计数
	 */
	private void permissionValidator(ExtendedDataEntity[] dataEntities) {
		long startTime = System.currentTimeMillis();
		ISWCAppCache appCache = SWCAppCache.get(HSAS_BIZDATA_CACHE_KEY);
		// Example: a stored 49990 plus a batch of 20 becomes 50010. The next call sees at least
		// 50000, clears the cache and stores 0, without adding that call's own rows.
		Integer dealNum = appCache.get("dealNum", Integer.class);
		log.info("get bizDataClearId dealNum is:{}", dealNum);
		if (dealNum != null) {
			if (dealNum >= 50000) {
				// The local cache is looked up by the current account id and the name "bd". A null
				// result skips the clear, but the counter is still reset.
				LocalMemoryCache rootCache = CacheFactory.getCommonCacheFactory()
						.$getLocalMemoryCache(RequestContext.get().getAccountId(), "bd");
				if (rootCache != null) {
					rootCache.clear();
					log.info("bizdata end clear bd cache");
				}
				// 重新记录次数
				appCache.put("dealNum", 0);
			} else {
				dealNum += dataEntities.length;
				appCache.put("dealNum", dealNum);
			}
		} else {
			// The first call, when no counter exists yet, stores its own batch size.
			appCache.put("dealNum", dataEntities.length);
		}
		log.info("BizDataCommonSaveValidator.permissionValidator use:{}", System.currentTimeMillis() - startTime);
	}
}
