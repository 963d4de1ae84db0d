/*
 * Stand-in for the payroll base library's custom import header field: one field a custom import
 * template may map, with the group whose fields are imported together.
 */
package kd.swc.hsbp.business.customimport.headctl;

public class BizDataImpField {
    private final Long id;
    private final String name;
    private final String group;

    public BizDataImpField(Long id, String name, String group) {
        this.id = id;
        this.name = name;
        this.group = group;
    }

    public Long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getGroup() {
        return group;
    }
}
