package kd.swc.hsas.opplugin.web.salaryrpt;

import kd.swc.hsbp.opplugin.web.SWCDataBaseOp;

/**
 * 薪酬核算报表统一展示设置操作插件
 */
public final class SalaryRptShowSetOp extends SWCDataBaseOp {
}
