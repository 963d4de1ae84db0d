package kd.swc.hsas.opplugin.web.bizdatatpl;

import kd.swc.hsbp.opplugin.web.SWCDataBaseOp;

/**
 * @Description 业务数据反审核
 */
public final class BizDataUnAuditOp extends SWCDataBaseOp {

}
