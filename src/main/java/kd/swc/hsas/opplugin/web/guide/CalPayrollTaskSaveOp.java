/*
 * Save operation for the payroll issuing wizard task. Before the transaction it resets islimitadd
 * to false unless tasktype is "1". After the transaction it finds which saved tasks already have
 * rows in hsas_caltaskexc and in hsas_calpersondiff. For each task with no exception row, it
 * creates progress info and calls getCalRefreshList on the hscs ICalPersonService. For each task
 * with no difference row, it calls compareCurrentPeriodDiff. Failures in these calls are logged
 * per task and do not stop the loop.
 */
package kd.swc.hsas.opplugin.web.guide;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.swc.hsas.business.cal.helper.CalPersonListHelper;
import kd.swc.hsas.opplugin.validator.guide.CalPayrollTaskSaveValidator;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.enums.CalPersonOperationEnum;
import kd.swc.hsbp.common.util.SWCMServiceUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.opplugin.web.SWCDataBaseOp;

/**
 * 薪酬发放向导-保存
 */
public final class CalPayrollTaskSaveOp extends SWCDataBaseOp {

    /**
     * Logger for exceptions from the per-task calls in afterExecuteOperationTransaction.
     */
    private static Log log = LogFactory.getLog(CalPayrollTaskSaveOp.class);

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> fieldKeys = e.getFieldKeys();
        // Dotted keys load properties of referenced objects; for example, payrollgroupv.bsed is
        // the bsed field of payrollgroupv. id is needed for the after-save lookups.
        fieldKeys.add("payrollgroup.id");
        fieldKeys.add("payrollgroupv.id");
        fieldKeys.add("payrollgroupv.bsed");
        fieldKeys.add("payrollgroupv.bsled");
        fieldKeys.add("payrollscene.id");
        fieldKeys.add("payrollscenev.id");
        fieldKeys.add("payrollscenev.callistrule.id");
        fieldKeys.add("calrule.id");
        fieldKeys.add("periodtype.id");
        fieldKeys.add("callistview.id");
        fieldKeys.add("period");
        fieldKeys.add("period.taxstartdate");
        fieldKeys.add("period.taxenddate");
        fieldKeys.add("calrulev.id");
        fieldKeys.add("calrulev.bsed");
        fieldKeys.add("calrulev.bsled");
        fieldKeys.add("calrulev.opentaxcal");
        fieldKeys.add("STARTDATE");
        fieldKeys.add("ENDDATE");
        fieldKeys.add("id");
        fieldKeys.add("taskstatus");
    }

    @Override
    public void onAddValidators(final AddValidatorsEventArgs e) {
        // Unlike the delete and abandon operations, no super call is made, so
        // CalPayrollTaskSaveValidator is the only validator added here.
        e.addValidator(new CalPayrollTaskSaveValidator());
    }



    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        for(DynamicObject dataEntity:e.getDataEntities()){
            String type = dataEntity.getString("tasktype");
            // The constant comes first, so a null tasktype also counts as not "1". For example,
            // tasktype "2" or null sets islimitadd to false, while "1" keeps the entered value.
            if (!SWCStringUtils.equals("1",type)){
                dataEntity.set("islimitadd",Boolean.FALSE);
            }
        }
    }

    /**
     * 保存后方法
     */
    @Override
    @SuppressWarnings("unchecked")
    public void afterExecuteOperationTransaction(AfterOperationArgs args) {
        //获取数据参数
        DynamicObject[] dataArr = args.getDataEntities();
        if (dataArr == null || dataArr.length == 0) {
            return;
        }

        // A set drops repeated ids and serves as the IN list for both queries below.
        Set<Long> calTaskIdSet = Arrays.asList(dataArr).stream().map(obj -> obj.getLong("id"))
                .collect(Collectors.toSet());

        //已存在异常记录的任务
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_caltaskexc");
        QFilter filter = new QFilter("caltask.id", "in", calTaskIdSet);
        // Only caltask.id is queried, because the code checks only whether a row exists for the
        // task.
        DynamicObjectCollection excDataList = helper.queryOriginalCollection("caltask.id", new QFilter[]{filter});
        // Only containsKey is used on this map. toMap expects at most one exception row per task;
        // two rows with the same caltask.id make it throw IllegalStateException, and this happens
        // before the try below.
        Map<Long, DynamicObject> excMap  = (Map<Long, DynamicObject>)excDataList.stream().collect(Collectors.toMap(obj -> obj.getLong("caltask.id"), obj -> obj));

        //已存在差异记录的任务
        DynamicObjectCollection diffDataList = new SWCDataServiceHelper("hsas_calpersondiff")
                .queryOriginalCollection("caltask.id", new QFilter[]{filter});
        // The same filter is reused, so this set holds the saved task ids that already have
        // difference rows.
        Set<Long> diffTaskIdSet = (Set<Long>) diffDataList.stream().map(diffDto -> diffDto.getLong("caltask.id")).collect(Collectors.toSet());
        for (DynamicObject obj : dataArr) {
            // The try covers one task at a time, so an exception for one task is logged and the
            // loop moves on to the next.
            try {
                // With tasks 1 and 2 saved and an exception row only for 2, only task 1 gets
                // progress info and a refresh.
                if (!excMap.containsKey(obj.getLong("id"))) {
                    // Progress info is created first; the refresh is then invoked with an empty
                    // list and the mode string updateandadd.
                    CalPersonListHelper.createProgressInfo(obj.getLong("id"));
                    //重组算薪记录
                    SWCMServiceUtils.invokeSWCService("hscs", "ICalPersonService", "getCalRefreshList", new Object[] {
                            obj.getLong("id"), new ArrayList<>(0), "updateandadd" });
                }
                // This check is independent of the exception check. A task can get a difference
                // comparison when its refresh was skipped, and the reverse.
                if (!diffTaskIdSet.contains(obj.getLong("id"))) {
                    //重组差异记录
                    SWCMServiceUtils.invokeSWCService("hscs", "ICalPersonService", "compareCurrentPeriodDiff",
                            new Object[] {
                                    obj.getLong("id"),
                                    CalPersonOperationEnum.OP_REFRESH.getOperationKey() });
                }
            } catch (Exception ex) {
                // An exception from any of the three calls is logged with this message and
                // swallowed, and the loop continues.
                log.error("ICalPersonService.getCalRefreshList error: ", ex);
            }
        }
    }
}
