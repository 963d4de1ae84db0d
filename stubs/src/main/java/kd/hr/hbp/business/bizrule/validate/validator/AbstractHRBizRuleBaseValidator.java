/*
 * Stand-in for the HR base library's business rule validator: the platform's validator base, with
 * the fields it asks to load (the stand-in loads whole records, so the set is only collected).
 */
package kd.hr.hbp.business.bizrule.validate.validator;

import java.util.HashSet;
import java.util.Set;

import kd.bos.entity.validate.AbstractValidator;

public abstract class AbstractHRBizRuleBaseValidator extends AbstractValidator {
    public Set<String> preparePropertys() {
        return new HashSet<>();
    }
}
