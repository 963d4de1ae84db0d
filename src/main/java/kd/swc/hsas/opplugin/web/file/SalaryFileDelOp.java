/*
 * Deletes or abandons salary files depending on their status, after the concurrency check and the
 * abandon validator. endOperationTransaction splits the selected rows. Rows with status A are
 * deleted and their numbers are recycled through the code rule service. Every other row is
 * abandoned, and personal tax certificate data is recalculated for its employee. This class
 * extends AbstractOperationServicePlugIn directly, so only the two validators added here are
 * registered.
 */
package kd.swc.hsas.opplugin.web.file;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.swc.hsas.business.file.FileDBHelper;
import kd.swc.hsas.business.file.FileDelDBHelper;
import kd.swc.hsas.business.file.PersonCertCommonHelper;
import kd.swc.hsas.opplugin.validator.salaryfile.SalaryFileDelValidator;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.opplugin.validator.SWCNetworkControlValidator;

/**
 * 删除薪资档案：删除 或 废除
 *
 */
public final class SalaryFileDelOp extends AbstractOperationServicePlugIn {
    private final static Log log = LogFactory.getLog(SalaryFileDelOp.class);
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs args) {
        List<String> fieldKeys = args.getFieldKeys();
        // status drives the split between delete and abandon. employee is needed to build the
        // objects used for number recycling and to collect employee ids.
        fieldKeys.add("status");
        fieldKeys.add("employee.globalperson.id");
        fieldKeys.add("empposorgrel");
        fieldKeys.add("employee");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs args) {
        args.addValidator(new SWCNetworkControlValidator());// 检查并发的校验器
        args.addValidator(new SalaryFileDelValidator());// 校验可以废除
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs args) {
        super.endOperationTransaction(args);

        DynamicObject[] selectedRows = args.getDataEntities(); // 前端参数，选中行
        // A null array ends the hook at once. An empty array falls through with all lists empty,
        // so no helper is called.
        if (selectedRows == null) {
            return;
        }
        log.info("SalaryFileDelOp.endOperationTransaction...1...");
        // [删除][批量删除] 薪资档案
        // 状态为草稿的, [删除]
        // 状态为已提交的, [废除]
        ArrayList<Long> idDelList = new ArrayList<>();
        ArrayList<DynamicObject> delDyList = new ArrayList<>();
        ArrayList<Long> idAbandonList = new ArrayList<>();
        ArrayList<Long> abandonPidList = new ArrayList<>();

        for (DynamicObject selectedRow : selectedRows) {
            // 根据状态，进行 删除或废除
            if ("A".equals(selectedRow.getString("status"))) {
                idDelList.add(selectedRow.getLong("id"));
                delDyList.add(selectedRow);
            } else {
                idAbandonList.add(selectedRow.getLong("id"));
                // Example: rows with statuses A, B and C put the first id in idDelList and the
                // other two ids and their employee ids in the abandon lists. If two abandoned
                // files share an employee, that employee id appears twice.
                abandonPidList.add(selectedRow.getLong("employee.id"));// 再计算: 个税档案
            }
        }

        if (!idDelList.isEmpty()) {
            log.info("SalaryFileDelOp.endOperationTransaction...2...");

            // [删除]
            FileDelDBHelper.deleteSalaryFile(idDelList);

            log.info("SalaryFileDelOp.endOperationTransaction...3...");
            // 将系统生成的编号，回收
            SWCDataServiceHelper fserviceHelper = new SWCDataServiceHelper("hsas_salaryfile");
            // Each deleted row gets a fresh empty hsas_salaryfile object that carries only
            // employee and number. dataInfo and numbers are filled at the same index, so the i-th
            // number belongs to the i-th object.
            DynamicObject[] dataInfo = new DynamicObject[delDyList.size()];
            String[] numbers = new String[delDyList.size()];
            for (int i = 0; i < delDyList.size(); i++) {
                DynamicObject fileDy = delDyList.get(i);
                DynamicObject tmpDy = fserviceHelper.generateEmptyDynamicObject(); // 1. 得到空bo
                tmpDy.set("employee", fileDy.getDynamicObject("employee"));
                tmpDy.set("number", fileDy.getString("number"));
                dataInfo[i] = tmpDy;
                numbers[i] = fileDy.getString("number");
            }
            // One batch call covers every row in delDyList, passing null as the third argument.
            CodeRuleServiceHelper.recycleBatchNumber("hsas_salaryfile", dataInfo, null, numbers);

            log.info("SalaryFileDelOp.endOperationTransaction...4...");
        }

        if (!idAbandonList.isEmpty()) {
            log.info("SalaryFileDelOp.endOperationTransaction...5...");
            // [废除]
            FileDBHelper.abandonSalaryFile(idAbandonList);

            log.info("SalaryFileDelOp.endOperationTransaction...6...");

            log.info("SalaryFileDelOp.endOperationTransaction...7...");
            // 个税档案
            PersonCertCommonHelper.calPersonCertByEmployeeId(abandonPidList);
            log.info("SalaryFileDelOp.endOperationTransaction...8...");
        }

    }
}
