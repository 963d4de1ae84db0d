/*
 * Stand-in for the payroll base library's cashier systems an agency pay bill is handed to, by the
 * id of their hsbs_cashintergrationsys record.
 */
package kd.swc.hsbp.common.enums;

public enum CashIntergrationNewEnum {
    KINGDEE(1L),
    SKY(2L);

    private final Long id;

    CashIntergrationNewEnum(Long id) {
        this.id = id;
    }

    public Long getId() {
        return id;
    }
}
