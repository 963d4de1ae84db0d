/*
 * Sets up the operation that adds calculation persons. The base class's validators run first, then
 * CalPersonAddValidator is appended, and the platform is told to load the "bo" field on every
 * record so that later stages of the operation can read it.
 */
package kd.swc.hsas.opplugin.web.cal;

import java.util.List;

import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.swc.hsas.opplugin.validator.cal.CalPersonAddValidator;
import kd.swc.hsbp.common.vo.SWCOperationResult;
import kd.swc.hsbp.opplugin.web.SWCDataBaseOp;

/**
 * @Description 薪资核算人员新增操作插件
 */
public final class CalPersonAddOp extends SWCDataBaseOp {

    private static final Log logger = LogFactory.getLog(CalPersonAddOp.class);

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new CalPersonAddValidator());
    }


    /**
     * The key list from getFieldKeys is changed in place. Any field not added here is not loaded
     * onto the records that later events receive, so "bo" would be missing there.
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> keys = e.getFieldKeys();
        keys.add("bo");

    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
    }

    /**
     * 合并两次操作结果的统计数，任一为空时返回另一个
     */
    private SWCOperationResult mergeResult(SWCOperationResult cacheResult, SWCOperationResult result) {
        if (cacheResult == null) {
            return result;
        }
        if (result == null) {
            return cacheResult;
        }
        cacheResult.setTotal(cacheResult.getTotal() + result.getTotal());
        cacheResult.setSuccess(cacheResult.getSuccess() + result.getSuccess());
        cacheResult.setFail(cacheResult.getFail() + result.getFail());
        return cacheResult;
    }
}
