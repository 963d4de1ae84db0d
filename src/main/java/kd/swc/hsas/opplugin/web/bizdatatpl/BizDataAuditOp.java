package kd.swc.hsas.opplugin.web.bizdatatpl;

import kd.swc.hsbp.opplugin.web.SWCDataBaseOp;

/**
 * @Description 业务数据审核
 */
public final class BizDataAuditOp extends SWCDataBaseOp {

}
