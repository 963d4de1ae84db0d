/*
 * Abandons payroll calculation approval bills. For each reloaded bill in status G, it ends any
 * running workflow, sets the bill to F and collects the calculation person ids from
 * calentryentity. Those calculation records are then set to calstatus 3, all reloaded bills are
 * saved, and the operation's data entities are narrowed to the abandoned ones. A workflow failure
 * is handled in its own transaction and reported as an error on that bill, which keeps its status.
 */
package kd.swc.hsas.opplugin.web.approvebill;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.entity.validate.ValidationErrorInfo;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.workflow.WorkflowServiceHelper;
import kd.swc.hsas.business.approve.ApproveBillService;
import kd.swc.hsas.opplugin.validator.approvebill.CalApproveAbandonedValidator;
import kd.swc.hsas.opplugin.validator.approvebill.CalApproveBillPermValidator;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * 审批单废弃操作 
 *
 */
public final class CalApproveAbandonedOp extends AbstractOperationServicePlugIn {

    /**
     * @see kd.bos.entity.plugin.AbstractOperationServicePlugIn#onAddValidators(kd.bos.entity.plugin.AddValidatorsEventArgs)
     */
    @Override
    public void onAddValidators(AddValidatorsEventArgs args) {
        super.onAddValidators(args);
        args.addValidator(new CalApproveAbandonedValidator());
        // The abandon validator is added before the permission validator.
        args.addValidator(new CalApproveBillPermValidator());
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs args) {
        DynamicObject[] entities = args.getDataEntities();
        List<Long> pkIdList = new ArrayList<>(10);
        for (DynamicObject entry : entities) {
            pkIdList.add(entry.getLong("id"));
        }
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_approvebill");
        // Bills are reloaded by id, so the status check and the entries come from the loaded
        // copies, not from the passed entities.
        DynamicObject[] approveBillList = ApproveBillService.getApproveBillList(pkIdList, helper);
        List<Long> calPersonIds = new ArrayList<>(10);
        //废弃操作成功的数据集合
        List<DynamicObject> successData = new ArrayList<>(approveBillList.length);
        for (DynamicObject approveBillDy : approveBillList) {
            // Bills in any other status are skipped with no error from this method, and they are
            // still included, unchanged, in the update below.
            if ("G".equals(approveBillDy.getString("billstatus"))) {
            	if (workFlowAbandon(approveBillDy)) {
            		 approveBillDy.set("billstatus", "F");
                     DynamicObjectCollection calPersonEntry = approveBillDy.getDynamicObjectCollection("calentryentity");
                     calPersonEntry.forEach(calPerson -> calPersonIds.add(calPerson.getLong("calpersonid")));
                     successData.add(approveBillDy);
            	}
            }
        }
        // Runs even when no bill was abandoned, in which case the id list is empty.
        chageCalstate(calPersonIds);
        helper.update(approveBillList);
        args.setDataEntities(successData.toArray(new DynamicObject[]{}));
    }

    /**
     * 改变算薪任务流程状态
     * @param calPersonIds 算薪流程
     */
    private void chageCalstate(List<Long> calPersonIds) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calperson");
        QFilter filter = new QFilter("id", "in", calPersonIds);
        // Only id and calstatus are loaded and saved; ids collected from several bills meet in one
        // in filter, so each record is loaded once.
        DynamicObject[] calTableArr = helper.query("id,calstatus", new QFilter[]{filter});
        for (DynamicObject calTableDy : calTableArr) {
            calTableDy.set("calstatus", "3");
        }
        helper.update(calTableArr);
    }

    /**
     * 废弃工作流
     * @param approveBillDy 审批单
     */
    private boolean workFlowAbandon(DynamicObject approveBillDy) {
    	// requiresNew opens a separate transaction, so a workflow failure can be rolled back on
    	// its own.
    	TXHandle txHandle = TX.requiresNew();
    	try {
    		String businessKey = approveBillDy.getString("id");
            // A bill with no running process counts as abandoned successfully.
            if (WorkflowServiceHelper.inProcess(businessKey)) {
                WorkflowServiceHelper.abandonByBusienssKey(businessKey);
            }
    	}catch (Exception e) {
    		// Any exception becomes a per-bill error and a false result, so one failing bill does
    		// not stop the loop over the others.
    		txHandle.markRollback();
    		this.setErrorMsg(approveBillDy.getLong("id"), approveBillDy.getString("billno"));
    		return false;
		}finally {
			// close runs on both the success and the failure path, ending the new transaction.
			txHandle.close();
		}
		return true;
    }
    
    private void setErrorMsg(Long id, String billNo) {
    	ValidationErrorInfo validationErrorInfo = new ValidationErrorInfo();
    	// The localized message takes the bill number in its %s placeholder; Locale.ROOT keeps the
    	// formatting the same regardless of the server locale.
    	validationErrorInfo.setMessage(String.format(Locale.ROOT, ResManager.loadKDString("%s：工作流正在流转，无法废弃，请稍后再试。", "CalApproveAbandonedOp_0", "swc-hsas-opplugin", new Object[0]), billNo));
    	validationErrorInfo.setPkValue(id);
    	validationErrorInfo.setErrorLevel(ErrorLevel.Error.toString());
    	// The error is added straight to the operation result, so it shows even though no
    	// validator raised it.
    	this.operationResult.addErrorInfo(validationErrorInfo);
    }
}
