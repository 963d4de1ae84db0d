/*
 * Checks a pay-salary account special rule before it is saved: its payment rows follow the same
 * rules as the default rule's.
 */
package kd.swc.hsas.opplugin.validator.basedata;

/**
 * 发薪账户特殊规则-保存校验
 */
public class PaySalAccountSpecialRuleSaveValidator extends PaySalAccountDefaultRuleSaveValidator {
}
