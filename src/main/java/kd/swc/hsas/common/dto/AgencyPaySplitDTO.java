/*
 * One agency pay bill planned while pay details are split into bills (PaydetailCreateBillOp): its
 * id and org, whether it is still to be created, the seq of its last entry row, and its payroll
 * groups (all of them, and those added since it was last written). It goes into the page cache as
 * JSON between calls, so it keeps bean accessors.
 */
package kd.swc.hsas.common.dto;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;

public class AgencyPaySplitDTO {
    /** The most entry rows a bill may hold (AgencyPaySaveValidator rejects more). */
    private static final int MAX_ROWS = 10000;

    private Long billId;
    private Long orgId;
    private String orgName;
    private Boolean isNew = Boolean.TRUE;
    private int seq;
    private Set<Long> payRollGroupIdAddSet = new HashSet<>(16);
    private Set<Long> payRollGroupIdAllSet = new HashSet<>(16);

    public AgencyPaySplitDTO() {
    }

    /** A new bill for the split key, with a new id. */
    public AgencyPaySplitDTO(String ruleKey) {
        this.billId = DB.genLongId("t_hsas_agencypaybill");
    }

    /**
     * Takes the detail when it is of the bill's org and the bill has room for another row: the seq
     * moves on to the row the detail will get, and a payroll group new to the bill is noted.
     */
    public boolean isCanAddBill(DynamicObject detail) {
        if (orgId == null || orgId != detail.getLong("org.id") || seq >= MAX_ROWS) {
            return false;
        }
        seq++;
        long payRollGroupId = detail.getLong("caltask.payrollgroup.id");
        if (payRollGroupId != 0L && !payRollGroupIdAllSet.contains(payRollGroupId)) {
            payRollGroupIdAddSet.add(payRollGroupId);
        }
        return true;
    }

    /** The added payroll groups have been written to the bill: they join all its groups. */
    public void addPayRollGroupIdAllSet() {
        payRollGroupIdAllSet.addAll(payRollGroupIdAddSet);
        payRollGroupIdAddSet = new HashSet<>(16);
    }

    public Long getBillId() {
        return billId;
    }

    public void setBillId(Long billId) {
        this.billId = billId;
    }

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public String getOrgName() {
        return orgName;
    }

    public void setOrgName(String orgName) {
        this.orgName = orgName;
    }

    public Boolean getNew() {
        return isNew;
    }

    public void setNew(Boolean isNew) {
        this.isNew = isNew;
    }

    public int getSeq() {
        return seq;
    }

    public void setSeq(int seq) {
        this.seq = seq;
    }

    public Set<Long> getPayRollGroupIdAddSet() {
        return payRollGroupIdAddSet;
    }

    public void setPayRollGroupIdAddSet(Set<Long> payRollGroupIdAddSet) {
        this.payRollGroupIdAddSet = payRollGroupIdAddSet;
    }

    public Set<Long> getPayRollGroupIdAllSet() {
        return payRollGroupIdAllSet;
    }

    public void setPayRollGroupIdAllSet(Set<Long> payRollGroupIdAllSet) {
        this.payRollGroupIdAllSet = payRollGroupIdAllSet;
    }
}
