package kd.swc.hsas.opplugin.web.cal.task;

import kd.swc.hsbp.opplugin.web.SWCDataBaseOp;

/**
 * hsas_caltasknewtpl
 * 薪酬核算任务模板删除
 *
 */
public final class CalTaskNewTemplateDeleteOp extends SWCDataBaseOp {

}
