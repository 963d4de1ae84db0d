/*
 * Applies an approval-flow operation to modification bills. The operation key picks the bill
 * status written to every bill. A rejection with deletion also clears each entry's
 * modifyperbankcard reference, and an approval pass may also resynchronise pay settings for the
 * employees on the entries. The pay setting sync runs under a distributed lock; a lock not gained
 * within five seconds, and any exception raised during the sync, is logged and rethrown as a
 * KDBizException, which fails the operation. The bills are persisted in a single
 * update after the loop, so the status and the cleared references are saved together.
 */
package kd.swc.hsas.opplugin.web.bankaccountmodifybill;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dlock.DLock;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.swc.hsas.business.paysalarysetting.paysetting.UpdatePaySettingService;
import kd.swc.hsbp.business.perbankcard.PerBankcardServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.opplugin.web.SWCDataBaseOp;

import org.apache.commons.lang.exception.ExceptionUtils;

public final class ModifyBillStatusUpdateOp extends SWCDataBaseOp {
    private static final Log log = LogFactory.getLog(ModifyBillStatusUpdateOp.class);

    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("billno");
        fieldKeys.add("billstatus");
        fieldKeys.add("entryentity.modifyperbankcard");
        fieldKeys.add("entryentity.modifypaydetail");
        fieldKeys.add("entryentity.salaryfilehis");
        fieldKeys.add("entryentity.salaryfilehis.employee.id");
    }

    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        DynamicObject[] dataEntities = e.getDataEntities();
        String operationKey = e.getOperationKey();
        // 单据状态
        String billStatus = "";
        // 驳回删除
        boolean isDelete = false;
        // 是否更新发薪设置 发薪审批通过 则更新 否则不更新
        boolean isUpdate = false;
        // Mapping: approvalling gives D; approvalpass gives C and turns on the pay setting update;
        // approvalnotpass gives E; rejected and rejecteddelete both give G, and rejecteddelete
        // also clears the entry references. Any other key leaves billStatus empty.
        if ("approvalling".equals(operationKey)) {
            billStatus = "D";
        } else if ("approvalpass".equals(operationKey)) {
            billStatus = "C";
            isUpdate = true;
        } else if ("approvalnotpass".equals(operationKey)) {
            billStatus = "E";
        } else if ("rejected".equals(operationKey)) {
            billStatus = "G";
        } else if ("rejecteddelete".equals(operationKey)) {
            billStatus = "G";
            isDelete = true;
        }
        UpdatePaySettingService service = new UpdatePaySettingService();
        String checkRightAppId = this.getCheckRightAppId("/UHMBBGZQ65X");

        List<Long> employeeIdList = new ArrayList<>(10);

        for (DynamicObject modifyBill : dataEntities) {
            modifyBill.set("billstatus", billStatus);
            DynamicObjectCollection dynamicObjectCollection = modifyBill.getDynamicObjectCollection("entryentity");
            if (isDelete) {
                // 遍历单据分录 将R5变更的引用 清空
                for (DynamicObject entry : dynamicObjectCollection) {
                    entry.set("modifyperbankcard", 0L);
                }
            }

            // Employee ids come from the salary file history on each entry, read through the
            // salaryfilehis.employee.id field that onPreparePropertys adds. They are collected
            // only when PerBankcardServiceHelper.getUpdateSettingStatus returns true.
            if (isUpdate && PerBankcardServiceHelper.getUpdateSettingStatus()) {
                // 遍历单据分录 获取员工ID 用于更新发薪设置
                employeeIdList.addAll(dynamicObjectCollection.stream().map((entry) -> {
                    return entry.getLong("salaryfilehis.employee.id");
                }).collect(Collectors.toList()));
            }


            if (!employeeIdList.isEmpty()) {
                String lockKey = "_updatePaySetting_payDetail";
                try {
                    DLock lock = DLock.create("_updatePaySetting_payDetail");
                    Throwable primaryError = null;
                    try {
                        // 发薪设置更新
                        if (lock.tryLock(5000L)) {
                            service.synUpdatePaySetting(employeeIdList, Boolean.FALSE, Boolean.TRUE, checkRightAppId);
                        } else {
                            throw new KDBizException(ResManager.loadKDString("发薪设置正在更新，请稍后再试。", "ModifyBillStatusUpdateOp_0", "swc-hsas-opplugin", new Object[0]));
                        }
                    } catch (Throwable error) {
                        primaryError = error;
                        throw error;
                    } finally {
                        if (lock != null) {
                            // When the body has already failed, an exception thrown by close is
                            // added as suppressed, so the original error is the one that
                            // propagates.
                            if (primaryError != null) {
                                try {
                                    lock.close();
                                } catch (Throwable closeError) {
                                    primaryError.addSuppressed(closeError);
                                }
                            } else {
                                lock.close();
                            }
                        }
                    }
                } catch (Exception exception) {
                    log.info("_updatePaySetting_payDetail_error :{}", exception.getMessage());
                    throw new KDBizException(ExceptionUtils.getFullStackTrace(exception));
                }
            }
        }
        SWCDataServiceHelper modifyBillHelper = new SWCDataServiceHelper("hsas_acctmodifybill");
        modifyBillHelper.update(dataEntities);
    }
}
