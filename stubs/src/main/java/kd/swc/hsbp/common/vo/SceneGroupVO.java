/*
 * Stand-in for the payroll base library's rule group of a payroll scene (its groupcontent JSON):
 * a named group of calculation list filter rules.
 */
package kd.swc.hsbp.common.vo;

import java.util.List;

import kd.bos.dataentity.entity.LocaleString;

public class SceneGroupVO {
    private LocaleString name;
    private List<SceneRuleVO> rules;

    public LocaleString getName() {
        return name;
    }

    public void setName(LocaleString name) {
        this.name = name;
    }

    public List<SceneRuleVO> getRules() {
        return rules;
    }

    public void setRules(List<SceneRuleVO> rules) {
        this.rules = rules;
    }
}
