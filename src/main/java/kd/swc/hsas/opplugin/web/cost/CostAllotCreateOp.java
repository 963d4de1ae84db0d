package kd.swc.hsas.opplugin.web.cost;

import kd.swc.hsbp.opplugin.web.SWCDataBaseOp;

/**
 * 人力成本月度分配任务-保存
 *
 */
public final class CostAllotCreateOp extends SWCDataBaseOp {

}
