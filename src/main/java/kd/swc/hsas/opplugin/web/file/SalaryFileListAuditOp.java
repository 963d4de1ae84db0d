/*
 * Audits salary files from a list. It requests extra fields for validators and later steps, then
 * registers network-control, common and certificate validators. Before the transaction it fills a
 * missing salary-file reference and creator. At the end of the transaction it sets status C on
 * related multi-entity records, asks for person-change records and recalculates employee
 * certificates. It also sets retro dates from each file's first effective date. A failure message
 * from the person-change step is passed through the option to afterExecuteOperationTransaction,
 * which appends it to the success text.
 */
package kd.swc.hsas.opplugin.web.file;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.swc.hsas.business.cal.service.RetroCalService;
import kd.swc.hsas.business.file.PersonCertCommonHelper;
import kd.swc.hsas.business.person.PersonHelper;
import kd.swc.hsas.business.salaryfile.SWCSalaryFileServiceHelper;
import kd.swc.hsas.business.salaryfile.SalaryFileServiceHelper;
import kd.swc.hsas.opplugin.validator.salaryfile.PersonCertValidator;
import kd.swc.hsas.opplugin.validator.salaryfile.SalaryFileCommonValidator;
import kd.swc.hsbp.common.util.SWCObjectUtils;
import kd.swc.hsbp.opplugin.validator.SWCNetworkControlValidator;

import org.apache.commons.collections.MapUtils;

/**
 * 薪资档案审核操作插件
 * 
 */
public final class SalaryFileListAuditOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // Every key added here is loaded onto the data entities that validators and the
        // transaction steps later read. Removing one can leave those properties unloaded.
        List<String> fieldKeys = e.getFieldKeys();
        // 有效结束日期
        fieldKeys.add("bsled");
        // 首次生效日期
        fieldKeys.add("firstbsed");
        // 数据状态
        fieldKeys.add("status");
        // 薪资核算状态
        fieldKeys.add("paystatus");
        // 有效开始日期
        fieldKeys.add("bsed");
        // 有效结束日期
        fieldKeys.add("bsled");
        // 薪资核算方式.控制策略
        fieldKeys.add("salarycalcstyle.ctrlstrategy");
        // 组织
        fieldKeys.add("useorg");
        // 人员
        fieldKeys.add("employee");
        // 人员.姓名
        fieldKeys.add("employee.name");
        // 人员.工号
        fieldKeys.add("employee.empnumber");
        // 人员.关联自然人
        fieldKeys.add("employee.globalperson.id");
        fieldKeys.add("assignment");
        fieldKeys.add("empposorgrel");
        fieldKeys.add("payrollgroup");
        fieldKeys.add("payrollregion");
        // 人员组
        fieldKeys.add("empgroup");
        fieldKeys.add("adminorg");
        fieldKeys.add("salaryfile");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        // Validators run in this order: network control, common salary-file checks, then
        // certificate checks.
        e.addValidator(new SWCNetworkControlValidator());
        e.addValidator(new SalaryFileCommonValidator());
        e.addValidator(new PersonCertValidator());// 证件信息校验器
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);
        DynamicObject[] selectedRows = e.getDataEntities();
        // 补全薪资档案和创建人
        for (DynamicObject row : selectedRows) {
            // A row with no salaryfile reference is pointed at its own boid. A missing creator is
            // taken from modifier, so both are set before the data is written.
            if (SWCObjectUtils.isEmpty(row.getDynamicObject("salaryfile"))) {
                row.set("salaryfile", row.getLong("boid"));
            }
            if (SWCObjectUtils.isEmpty(row.getDynamicObject("creator"))) {
                row.set("creator", row.getDynamicObject("modifier"));
            }
        }
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        DynamicObject[] selectedRows = e.getDataEntities();
        if (ArrayUtils.isEmpty(selectedRows)) {
            return;
        }
        // 根据薪资档案查询关联数据id，批量修改其数据状态为 C
        Map<String, List<Long>> multiEntityPkIds = SWCSalaryFileServiceHelper.getSalaryFileMultiEntityPkIds(e);
        // Status C is only pushed when the helper found related record ids. With an empty map, no
        // bulk update happens.
        if (!multiEntityPkIds.isEmpty()) {
            PersonHelper.personListOperation(multiEntityPkIds, "status", "C");
        }
        // 调用员工异动服务生成变动记录，失败时记录提示信息
        Map<String, Object> result = SalaryFileServiceHelper.genPersonChangeForSalaryFile(Arrays.asList(selectedRows));
        // The failure message is kept as an option variable rather than thrown, so the audit still
        // completes and the message is shown afterwards.
        if (null != result && !MapUtils.getBoolean(result, "success")) {
            this.getOption().setVariableValue("showGenPersonChangeTip", MapUtils.getString(result, "message"));
        }
        // 计算人员证件信息
        List<Long> pIds = Arrays.stream(selectedRows).map(dy -> dy.getLong("employee.id")).collect(Collectors.toList());
        // Ids come straight from employee.id and are not de-duplicated.
        PersonCertCommonHelper.calPersonCertByEmployeeId(pIds);
        // 处理追补
        Map<Long, Date> fileFirstBsedMap = Arrays.stream(selectedRows).filter(dy -> dy.getDate("firstbsed") != null).collect(Collectors.toMap(file -> file.getLong("id"), file -> file.getDate("firstbsed")));
        // The map is keyed by row id, and rows without firstbsed are left out. Two rows with the
        // same id would make Collectors.toMap throw IllegalStateException. When no row has a first
        // effective date, RetroCalService is never created.
        if (!fileFirstBsedMap.isEmpty()) {
            RetroCalService retroCalService = new RetroCalService();
            retroCalService.checkAndSetSalaryFileRetroDate(fileFirstBsedMap);
        }

    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        // The message is always reset to the localized success text first. Any stored
        // person-change tip is then appended directly with no separator, producing text of the
        // form "审核成功。" followed by the tip.
        String preMsg = ResManager.loadKDString("审核成功。", "SalaryFileList_22", "swc-hsas-formplugin");
        getOperationResult().setMessage(preMsg);
        String showGenPersonChangeTip = getOption().getVariableValue("showGenPersonChangeTip", null);
        if (null != showGenPersonChangeTip) {
            String message = getOperationResult().getMessage();
            getOperationResult().setMessage(message + showGenPersonChangeTip);
        }
        // Forces the combined message to be displayed to the user.
        getOperationResult().setShowMessage(true);
    }
}
