package kd.swc.hsas.opplugin.web.bizdatatpl;

import kd.swc.hsbp.opplugin.web.SWCDataBaseOp;

/**
 * @Description 业务数据驳回
 */
public final class BizDataRejectOp extends SWCDataBaseOp {

}
