/*
 * Checks accumulator records before they are audited. AccumulatorAuditOp loads the member entries
 * with their dates, types and items, the fields the submit check reads, so an audit applies the
 * same rules as a submit: at least one member, no bracket in the name, no start date after its end
 * date, and an item and percentage on every member.
 */
package kd.swc.hsas.opplugin.validator.accumulator;

public class AccumulatorAuditValidator extends AccumulatorSubmitValidator {
}
