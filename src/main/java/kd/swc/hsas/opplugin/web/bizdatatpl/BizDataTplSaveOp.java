package kd.swc.hsas.opplugin.web.bizdatatpl;

import kd.swc.hsbp.opplugin.web.SWCDataBaseOp;

/**
 * @Description 业务数据模板保存
 */
public final class BizDataTplSaveOp extends SWCDataBaseOp 
{

}
