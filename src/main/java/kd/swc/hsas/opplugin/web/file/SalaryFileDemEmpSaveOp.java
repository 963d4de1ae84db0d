/*
 * Declares an operation plugin that holds only a logger and overrides no hooks, so it adds no
 * validators or data changes of its own.
 */
package kd.swc.hsas.opplugin.web.file;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class SalaryFileDemEmpSaveOp extends AbstractOperationServicePlugIn {

    private static final Log LOGGER = LogFactory.getLog(SalaryFileDemEmpSaveOp.class);

}
