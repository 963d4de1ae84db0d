/*
 * Before the transaction starts, reads the custom system parameter "test_transdata_itemresult"
 * from the cached parameters. It stores the value as the option variable "itemCategoryMap", the
 * name CalResultSyncSaveOp reads its item mapping from.
 */
package kd.swc.hsas.opplugin.web.calresult.sync;

import java.util.Map;

import kd.bos.entity.param.CustomParam;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.swc.hsbp.opplugin.web.SWCDataBaseOp;

import org.apache.commons.collections4.MapUtils;

/**
 * Description 同步到薪酬福利
 *
 */
public class CalResultSyncExtSaveOp extends SWCDataBaseOp {

	private static final Log logger = LogFactory.getLog(CalResultSyncExtSaveOp.class);

    @Override
	public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
		String key = "test_transdata_itemresult";
		CustomParam customParam = new CustomParam();
		customParam.getSearchKeySet().add(key);
		// Only the single key added to the search set is requested from the cache.
		Map<String, String> systemParam = SystemParamServiceHelper.loadCustomParameterFromCache(customParam);
		// 读取核算项目映射的系统参数，未配置时为空串
		String itemMapStr = MapUtils.getString(systemParam, key, "");
		logger.info("itemMapStr：{}", itemMapStr);
		// 放入操作选项，供后续保存处理使用
		getOption().setVariableValue("itemCategoryMap", itemMapStr);
	}
}
