/*
 * Save operation plugin for salary file records. Before the transaction it gives new rows a
 * primary key and default values, then refreshes their admin-org version. For imports, at
 * transaction end it splits the rows so that no batch holds two rows with the same number. Each
 * batch then runs a nested save for status A rows and builds time versions for status C rows. A
 * failure message from person-change generation travels in the option variable
 * "showGenPersonChangeTip" from that step to afterExecuteOperationTransaction, which appends it to
 * the result message.
 */
package kd.swc.hsas.opplugin.web.file;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.service.operation.OperationServiceImpl;
import kd.hr.hbp.business.util.HRBaseDataConfigUtil;
import kd.hr.hbp.common.api.HrApiResponse;
import kd.hr.hbp.common.model.history.param.HisCreateVersionReturnData;
import kd.swc.hsas.business.file.PersonCertCommonHelper;
import kd.swc.hsas.business.salaryfile.SalaryFileHelper;
import kd.swc.hsas.business.salaryfile.SalaryFileServiceHelper;
import kd.swc.hsas.opplugin.validator.salaryfile.PersonCertValidator;
import kd.swc.hsas.opplugin.validator.salaryfile.SalaryFileCommonValidator;
import kd.swc.hsas.opplugin.validator.salaryfile.SalaryFileSaveValidator;
import kd.swc.hsbp.business.historynew.BaseDataHisHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCEntityServiceHelper;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.opplugin.web.SWCCoreBaseBillOp;

import org.apache.commons.collections.MapUtils;

/**
 * 薪资档案-保存service 插件
 */
public final class SalaryFileSaveOp extends SWCCoreBaseBillOp {

    private static Log log = LogFactory.getLog(SalaryFileSaveOp.class);

    /**
     * 操作准备界面字段
     *
     * @param args
     */
    public void onPreparePropertys(PreparePropertysEventArgs args) {
        // Keys added here, including dotted reference paths such as empposorgrel.startdate, make
        // those fields available on the entities passed to the validators and to the later events
        // of this operation.
        List<String> fieldKeys = args.getFieldKeys();

        // 状态
        fieldKeys.add("status");
        fieldKeys.add("paystatus");
        // 生效日期
        fieldKeys.add("bsed");
        // 失效日期
        fieldKeys.add("bsled");
        // 业务方案 salarycalcstyle 管控策略 salarycalcstyle.ctrlstrategy
        fieldKeys.add("salarycalcstyle.ctrlstrategy");

        // 使用组织
        fieldKeys.add("useorg");
        // 员工
        fieldKeys.add("employee");
        fieldKeys.add("employee.globalperson.id");
        // 任职经历
        fieldKeys.add("assignment");
        // 人员工作关系
        fieldKeys.add("empposorgrel");
        // 人员工作开始日期
        fieldKeys.add("empposorgrel.startdate");
        // 人员工作结束日期
        fieldKeys.add("empposorgrel.enddate");
        // 人员工作管理组织
        fieldKeys.add("empposorgrel.adminorg");
        // 人员工作组织版本
        fieldKeys.add("empposorgrel.adminorgvid");
        // 人员工作-薪资组别
        fieldKeys.add("payrollgroup");
        // 初始薪资发放日期
        fieldKeys.add("payrollgroup.firstbsed");
        // 人员工作-薪福地区
        fieldKeys.add("payrollregion");
        // 人员工作-人力业务主体
        fieldKeys.add("empgroup.bussinessfield");

        fieldKeys.add("adminorg");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs args) {
        args.addValidator(new SalaryFileCommonValidator());
        args.addValidator(new SalaryFileSaveValidator());
        // PersonCertValidator is added only when the salary file entity is configured without
        // audit, or when the caller set the option variable status to "C"; since && binds tighter
        // than ||, the null check guards only the "C" test.
        boolean needAudit = HRBaseDataConfigUtil.getAudit("hsas_salaryfile");
        String statusParam = (String) this.getOption().getVariableValue("status", null);
        if (!needAudit || statusParam != null && "C".equals(statusParam)) {
            args.addValidator(new PersonCertValidator());
        }
        super.onAddValidators(args);
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        long startTime = System.currentTimeMillis();
        // When the option variable op is "validate", the operation is marked cancelled, yet the
        // key and default filling below still runs on the rows.
        String validate = operateOption.getVariables().get("op");
        if (SWCStringUtils.equals("validate", validate)) {
            e.setCancel(true);
        }
        DynamicObject[] selectedRows = e.getDataEntities();
        if (ArrayUtils.isEmpty(selectedRows)) {
            return;
        }

        // 新记录预先分配主键，并补齐默认值
        for (DynamicObject dataEntity : selectedRows) {

            // An id of 0 marks a new row; generating the key here gives salaryfile_id and the
            // import step a real id before the row is stored.
            long pkId = dataEntity.getLong("id");
            if (pkId == 0) {
                dataEntity.set("id", ORM.create().genLongId(dataEntity.getDataEntityType().getName()));
            }

            // After the step above, every row's primary key is non-zero, and salaryfile_id copies
            // it.
            dataEntity.set("salaryfile_id", dataEntity.getPkValue());

            // 姓名
            dataEntity.set("name", dataEntity.get("employee.name"));

            // Defaults apply only when the value is blank, so values from the form or an import
            // file are kept: enable becomes "1" and datastatus becomes "-3".
            if (SWCStringUtils.isEmpty(dataEntity.getString("enable"))) {
                dataEntity.set("enable", "1");
            }


            if (SWCStringUtils.isEmpty(dataEntity.getString("datastatus"))) {
                dataEntity.set("datastatus", "-3");
            }
        }

        // 重新设置行政组织版本
        SalaryFileHelper.setAdminorgVid(selectedRows);

        log.info("SWC_HSAS_SALARYFILE, SalaryFileSaveOp.beforeExecuteOperationTransaction, cost time = {}, size = {}", System.currentTimeMillis() - startTime,
                dataEntities == null ? 0 : dataEntities.length);
    }

    /**
     * 开始操作事务时调用
     *
     * @param args
     */
    public void beginOperationTransaction(BeginOperationTransactionArgs args) {
        // Stores "cancel" under the option variable statusCancel when the transaction begins;
        // nothing in this file reads it back.
        this.getOption().setVariableValue("statusCancel", "cancel");
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        long startTime = System.currentTimeMillis();
        // The base class handling runs before the import work below.
        super.endOperationTransaction(e);
        DynamicObject[] selectedRows = e.getDataEntities();
        if (ArrayUtils.isEmpty(selectedRows)) {
            return;
        }
        List<DynamicObject> successDys = Arrays.asList(selectedRows);

        String isImport = operateOption.getVariables().get("import");
        // Only an option variable import equal to "1" triggers the batched nested save; every
        // other save goes to dealSaveOpForAddNew, whose body is empty.
        if (SWCStringUtils.equals("1", isImport)) {
            // 把selectedRows拆分成batch 这里按照重号，然后重的单独保存
            Map<Integer, List<DynamicObject>> batchDyMap = splitSuccessDysByBoid(successDys);
            for (Map.Entry<Integer, List<DynamicObject>> entry : batchDyMap.entrySet()) {
                // Batches are saved one call at a time, so two rows sharing a number never meet in
                // the same nested save.
                dealSaveOpForImport(entry.getValue());
            }
        } else {
            dealSaveOpForAddNew(successDys);
        }

        log.info("SWC_HSAS_SALARYFILE, SalaryFileSaveOp.endOperationTransaction, cost time = {}, size = {}", System.currentTimeMillis() - startTime,
                dataEntities == null ? 0 : dataEntities.length);
    }

    /**
     * 根据编码来分隔导入的结果集，编码重复的数据分别放在不同的批次里处理
     *
     * @param successDys
     * @return
     */
    private Map<Integer, List<DynamicObject>> splitSuccessDysByBoid(List<DynamicObject> successDys) {
        // Each row with a number goes into the batch equal to how many earlier rows had that
        // number. For example, numbers A, A, B, blank, A give batches 0, 1, 0, 0, 2: batch 0 holds
        // the first A, B and the blank row, batch 1 the second A, and batch 2 the third A.
        Map<Integer, List<DynamicObject>> batchDyMap = new HashMap(16);
        Map<String, Integer> numberBatchRls = new HashMap<>(16);
        for (DynamicObject dy : successDys) {
            String number = dy.getString("number");
            Integer batch = numberBatchRls.get(number);
            if (batch == null) {
                batch = -1;
            }
            // A blank number is never recorded in numberBatchRls, so all blank-number rows share
            // batch 0.
            if (StringUtils.isEmpty(number)) {
                batch = 0;
            } else {
                // Pre-increment turns the -1 start into 0 for a number's first occurrence.
                numberBatchRls.put(number, ++batch);
            }
            List<DynamicObject> dys = batchDyMap.get(batch);
            if (dys == null) {
                dys = new ArrayList(10);
            }
            dys.add(dy);
            // Putting the list back is what registers a newly created list; for an existing list
            // it changes nothing.
            batchDyMap.put(batch, dys);
        }
        return batchDyMap;
    }

    /**
     * 非导入保存后的处理，当前无操作
     *
     * @param successDys
     */
    private void dealSaveOpForAddNew(List<DynamicObject> successDys) {

    }

    /**
     * 导入保存：保存新增档案，并为变更数据生成历史版本
     *
     * @param selectedRows
     */
    private void dealSaveOpForImport(List<DynamicObject> selectedRows) {

        // adminHelper builds bare adminorg objects, and currUser is a bare user object holding
        // only the current user id, used as creator of the history rows.
        SWCDataServiceHelper adminHelper = new SWCDataServiceHelper("haos_adminorghrf7");
        DynamicObject currUser = new SWCDataServiceHelper("bos_user").generateEmptyDynamicObject();
        currUser.set("id", RequestContext.get().getCurrUserId());
        List<DynamicObject> hisDys = new ArrayList<>(10);
        List<DynamicObject> waitSave = new ArrayList<>(10);
        List<Long> waitModifyFileIds = new ArrayList<>(10);
        // The first pass gathers the ids of status A rows so that their stored copies load in one
        // query.
        for (DynamicObject row : selectedRows) {
            Long id = row.getLong("id");
            String status = row.getString("status");
            if ("A".equals(status)) {
                //新增档案保存
                waitModifyFileIds.add(id);
            }
        }
        SWCDataServiceHelper fileHelper = new SWCDataServiceHelper("hsas_salaryfile");
        DynamicObject[] dbFileDys = fileHelper.loadDynamicObjectArray((Object[]) waitModifyFileIds.toArray(new Long[waitModifyFileIds.size()]));
        // A status A row whose id is missing from this map has no stored record yet.
        Map<Long, DynamicObject> dbFileDyMap = Arrays.stream(dbFileDys).collect(Collectors.toMap(dy -> dy.getLong("id"), Function.identity()));
        for (DynamicObject row : selectedRows) {
            Long id = row.getLong("id");
            String status = row.getString("status");
            if ("A".equals(status)) {
                DynamicObject adminDy = adminHelper.generateEmptyDynamicObject();
                // The row's adminorg is replaced by a fresh object that carries only its id.
                adminDy.set("id", row.getLong("adminorg.id"));
                row.set("adminorg", adminDy);
                DynamicObject dbFile = dbFileDyMap.get(id);
                // A row with no stored record is saved as itself.
                if (dbFile == null) {
                    waitSave.add(row);
                } else {
                    Set<String> keySet = new HashSet<>(2);
                    keySet.add("boid");
                    keySet.add("status");
                    keySet.add("sourcevid");
                    keySet.add("creator");
                    keySet.add("createtime");
                    // For a row already stored, transferDynamicObject carries the row's values
                    // onto the loaded record, given the key set boid, status, sourcevid, creator,
                    // createtime, and the loaded record is saved in place of the row.
                    SWCEntityServiceHelper.transferDynamicObject(row, dbFile, keySet, null);
                    waitSave.add(dbFile);
                }

            }
            // Status C rows are not saved here. Each becomes a new object of the same entity,
            // copied from the row, with boid pointing at the row's id and stamped with the current
            // user and time, ready for the time-version call below.
            if ("C".equals(status)) {
                SWCDataServiceHelper serviceHelper=new SWCDataServiceHelper(row.getDataEntityType().getName());
                DynamicObject hisDyn = serviceHelper.generateEmptyDynamicObject();
                SWCEntityServiceHelper.transferDynamicObject(row, hisDyn, null, null);
                hisDyn.set("status", "C");
                hisDyn.set("boid", row.getLong("id"));
                hisDyn.set("creator", currUser);
                hisDyn.set("createtime", new Date());
                hisDys.add(hisDyn);
            }
        }
        OperationServiceImpl opImpl = new OperationServiceImpl();
        // This local operateOption hides the inherited field, so the permission-skip flags reach
        // only this nested save, not the enclosing operation.
        OperateOption operateOption = OperateOption.create();
        operateOption.setVariableValue("ishasright", "true");
        // 跳过数据权限校验
        operateOption.setVariableValue("skipCheckDataPermission", "true");
        // 跳过特殊数据权限校验
        operateOption.setVariableValue("skipCheckSpecialDataPermission", "true");
        // Only status A rows go into this save; if there are none, it is still invoked with an
        // empty array.
        OperationResult operationResult = opImpl.localInvokeOperation("save", waitSave.toArray(new DynamicObject[waitSave.size()]), operateOption);


        if (operationResult == null) {
            return;
        }

        log.info("dealSaveOpForImport   operationResult.isSuccess= {0}", operationResult.isSuccess());
        log.info("dealSaveOpForImport   operationResult.getMessage= {0}", operationResult.getMessage());

        // All error and validation messages are joined with ';', so messages "x" and "y" become
        // "x;y".
        StringBuilder sb = new StringBuilder();
        for (IOperateInfo operateInfo : operationResult.getAllErrorOrValidateInfo()) {
            if (sb.length() >= 1) {
                sb.append(';');
            }
            sb.append(operateInfo.getMessage());
        }
        log.info("dealSaveOpForImport   operationResult.sb.toString= {0}", sb.toString());

        if (operationResult == null) {
            throw new KDException(new ErrorCode("", ResManager.loadKDString("薪资档案保存异常，请联系管理员。", "SalaryFileSaveOp_1", "swc-hsas-opplugin", new Object[0])), new Object[0]);
        }
        // The joined messages are thrown in preference; a failed result with no messages throws
        // its own message instead. Either way, the versioning, person-change and certificate steps
        // below are skipped.
        if (!operationResult.isSuccess() && sb.length() >= 1) {
            throw new KDException(new ErrorCode("", sb.toString()), new Object[0]);
        }

        if (!operationResult.isSuccess()) {
            throw new KDException(new ErrorCode("", operationResult.getMessage()), new Object[0]);
        }
        // Without status C rows there is nothing to version, and no person change or certificate
        // recalculation happens.
        if (hisDys.size() == 0) {
            return;
        }
        // An error from saveTimeVersion is logged and thrown, so the later steps are skipped.
        HrApiResponse<HisCreateVersionReturnData> res = BaseDataHisHelper.saveTimeVersion(hisDys.toArray(new DynamicObject[hisDys.size()]), true);
        log.info("dealSaveOpForImport   saveTimeVersion getErrorMessage={0}", res.getErrorMessage());
        if (SWCStringUtils.isNotEmpty(res.getErrorMessage())) {
            throw new KDException(new ErrorCode("", res.getErrorMessage()), new Object[0]);
        }

        Map<String, Object> result = SalaryFileServiceHelper.genPersonChangeForSalaryFile(hisDys);
        // A failed person-change generation does not stop the save; its message is kept in the
        // option for afterExecuteOperationTransaction to show.
        if (null != result && !MapUtils.getBoolean(result, "success")) {
            this.getOption().setVariableValue("showGenPersonChangeTip", MapUtils.getString(result, "message"));
        }

        // 触发证书计算
        List<Long> pIds = hisDys.stream().map(dy -> dy.getLong("employee.id")).collect(Collectors.toList());
        PersonCertCommonHelper.calPersonCertByEmployeeId(pIds);
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs args) {

        String showGenPersonChangeTip = (String) this.getOption().getVariableValue("showGenPersonChangeTip", null);
        // The tip is appended directly after the existing message with no separator, and the
        // message is shown whether or not a tip exists.
        if (null != showGenPersonChangeTip) {
            String message = this.getOperationResult().getMessage();
            this.getOperationResult().setMessage(message + showGenPersonChangeTip);
        }
        this.getOperationResult().setShowMessage(true);
    }
}
