/*
 * Declares an operation plugin that overrides nothing and adds no behavior.
 */
package kd.swc.hsas.opplugin.web.agencypay;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;

public final class PaydetailModifyPaySubjectVOp extends AbstractOperationServicePlugIn {


}
