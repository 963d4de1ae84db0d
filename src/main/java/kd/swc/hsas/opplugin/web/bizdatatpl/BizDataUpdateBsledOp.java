package kd.swc.hsas.opplugin.web.bizdatatpl;

import kd.swc.hsbp.opplugin.web.SWCDataBaseOp;

/**
 * @Description  更新业务日期
 */
public final class BizDataUpdateBsledOp extends SWCDataBaseOp {

}
