/*
 * Runs after the operation's transaction ends and makes sure every salary file touched by the
 * operation has a current-version hsas_paysetting record. It takes the distinct non-zero boid
 * values from the operated rows and loads the current-version pay settings that already point at
 * those files. It then hands only the files with no such record to UpdatePaySettingService. A
 * true-by-default option switch can turn the whole step off, and each exit path logs the elapsed
 * time.
 */
package kd.swc.hsas.opplugin.web.file;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.swc.hsas.business.paysalarysetting.paysetting.UpdatePaySettingService;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.opplugin.web.SWCCoreBaseBillOp;

/**
 * 为尚无当前版本 hsas_paysetting 数据的薪资档案自动生成该数据的插件
 * 
 */
public final class SalaryFileGenPaySettingOp extends SWCCoreBaseBillOp {

    private static final Log log = LogFactory.getLog(SalaryFileGenPaySettingOp.class);

    private static final String KEY_NEED_UPDATE_PAYSETTING = "needUpdatePaySetting";

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        long startTime = System.currentTimeMillis();

        // The option defaults to "true" when absent, so generation runs unless a caller sets
        // needUpdatePaySetting. Boolean.parseBoolean is case-insensitive, and any value other than
        // "true" (for example "no") disables it.
        boolean needUpdatePaySetting = Boolean.parseBoolean(getOption().getVariableValue(KEY_NEED_UPDATE_PAYSETTING, Boolean.TRUE.toString()));
        if (!needUpdatePaySetting) {
            log.info("SWC_HSAS_SALARYFILE, SalaryFileGenPaySettingOp, needUpdatePaySetting=false, skip. cost time = {}", System.currentTimeMillis() - startTime);
            return;
        }
        DynamicObject[] dataEntities = e.getDataEntities();
        if (ArrayUtils.isEmpty(dataEntities)) {
            return;
        }

        // 查找所有薪资档案对应id
        List<Long> allFileIds = Arrays.stream(dataEntities).map(dy -> dy.getLong("boid")).filter(id -> id != 0).distinct().collect(Collectors.toList());
        // Rows whose boid is 0 are dropped before this check. A batch made only of such rows
        // therefore never queries hsas_paysetting.
        if (allFileIds.isEmpty()) {
            return;
        }

        SWCDataServiceHelper paySettingHelper = new SWCDataServiceHelper("hsas_paysetting");
        QFilter salaryFileFilter = new QFilter("salaryfile", "in", allFileIds);
        // Only current-version rows count as existing, so a file that has only historical pay
        // settings still gets one generated.
        salaryFileFilter.and("iscurrentversion", "=", "1");

        // Only salaryfile.id is loaded because only the file id is needed to build the exclusion
        // set. A null result leaves the set empty, so every file is generated.
        DynamicObject[] existPaySettings = paySettingHelper.load("salaryfile.id", new QFilter[] {salaryFileFilter});
        Set<Long> existFileIdSet = new HashSet<>(16);
        if (existPaySettings != null) {
            for (DynamicObject ps : existPaySettings) {
                existFileIdSet.add(ps.getLong("salaryfile.id"));
            }
        }
        // Keeps the order of allFileIds. For example, files [5, 7, 9] where only 7 already has a
        // current pay setting give [5, 9].
        List<Long> needGenFileIds = allFileIds.stream().filter(id -> !existFileIdSet.contains(id)).collect(Collectors.toList());

        if (needGenFileIds.isEmpty()) {
            log.info("SWC_HSAS_SALARYFILE, SalaryFileGenPaySettingOp, all salaryFiles already have paysetting, skip. cost time = {}", System.currentTimeMillis() - startTime);
            return;
        }

        log.info("SWC_HSAS_SALARYFILE, SalaryFileGenPaySettingOp, needGenFileIds size={}, cost time = {}", needGenFileIds.size(), System.currentTimeMillis() - startTime);

        new UpdatePaySettingService().synUpdatePaySetting(needGenFileIds, Boolean.FALSE);
    }

}
