package kd.swc.hsas.opplugin.web.bizdatatpl;

import kd.swc.hsbp.opplugin.web.SWCDataBaseOp;

/**
 * @Description 业务数据废弃
 */
public final class BizDataAbandonOp extends SWCDataBaseOp {

}
