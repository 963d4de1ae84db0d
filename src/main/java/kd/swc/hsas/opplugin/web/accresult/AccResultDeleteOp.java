/*
 * Deletes accumulator opening results: it registers AccResultDeleteValidator, loads the person
 * fields, and releases the salary-calculation mutex for every affected global person. The release
 * runs when the transaction begins and again on rollback.
 */
package kd.swc.hsas.opplugin.web.accresult;

import java.util.Arrays;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.RollbackOperationArgs;
import kd.swc.hsas.business.accumulator.AccCalMutexUtils;
import kd.swc.hsas.opplugin.validator.accresult.AccResultDeleteValidator;
import kd.swc.hsbp.opplugin.web.SWCDataBaseOp;

/**
 * 算薪期初结果删除后处理
 */
public final class AccResultDeleteOp extends SWCDataBaseOp {
    /**
     * Loads globalperson because releaseCalMutexData reads it; the other two fields are loaded as
     * well.
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs evt) {
        // 获取人员id
        evt.getFieldKeys().add("globalperson");

        evt.getFieldKeys().add("employee");

        evt.getFieldKeys().add("salaryfile");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs evt) {
        evt.addValidator(new AccResultDeleteValidator());
    }

    /**
     * Releases the mutex when the delete transaction starts, so the release does not depend on the
     * delete committing.
     */
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        DynamicObject[] dataArr = e.getDataEntities();
        // 释放结果集互斥数据
        releaseCalMutexData(dataArr);
    }

    /**
     * Releasing again on rollback frees the persons even if the delete fails.
     */
    @Override
    public void rollbackOperation(RollbackOperationArgs e) {
        DynamicObject[] dataArr = e.getDataEntitys();
        // 释放结果集互斥数据
        releaseCalMutexData(dataArr);
    }

    /**
     * 释放结果集互斥数据
     */
    private void releaseCalMutexData(DynamicObject[] dataArr) {
        if (dataArr == null || dataArr.length == 0) {
            return;
        }
        // Collecting into a set merges results that share a global person, so each person is
        // released once.
        Set<Long> personIndexIdSet = Arrays.asList(dataArr).stream().map(obj -> obj.getLong("globalperson")).collect(Collectors.toSet());
        AccCalMutexUtils.releaseSalaryCalMutexData(personIndexIdSet,
                "3");
    }
}
