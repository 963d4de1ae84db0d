package kd.swc.hsas.opplugin.web.basedata;

import kd.swc.hsbp.opplugin.web.SWCDataBaseOp;

/**
 * 算薪项目组
 *
 */
public final class CalItemGroupSaveOp extends SWCDataBaseOp {

}
