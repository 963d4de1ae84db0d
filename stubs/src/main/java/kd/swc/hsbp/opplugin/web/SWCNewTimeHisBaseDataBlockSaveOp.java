/*
 * Stand-in for the payroll base library's op base that saves records of a time-history entity
 * as versions: each record becomes a new version of its business object from its bsed.
 */
package kd.swc.hsbp.opplugin.web;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.hr.hbp.common.api.HrApiResponse;
import kd.hr.hbp.common.model.history.param.HisCreateVersionReturnData;
import kd.swc.hsbp.business.historynew.BaseDataHisHelper;

public class SWCNewTimeHisBaseDataBlockSaveOp extends SWCDataBaseOp {
    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        List<DynamicObject> versions = new ArrayList<>();
        for (DynamicObject record : e.getDataEntities()) {
            DynamicObject version = record.copy();
            version.set("boid", record.getLong("boid") == 0L ? record.getPkValue() : record.get("boid"));
            versions.add(version);
        }
        HrApiResponse<HisCreateVersionReturnData> res = BaseDataHisHelper.saveTimeVersion(versions.toArray(new DynamicObject[0]), true);
        if (!res.isSuccess()) {
            throw new KDBizException(new ErrorCode("", res.getErrorMessage()));
        }
    }
}
