/*
 * Stand-in for the payroll base library's operation counts: total, succeeded and failed.
 */
package kd.swc.hsbp.common.vo;

public class SWCOperationResult {
    private int total;
    private int success;
    private int fail;

    public int getTotal() {
        return total;
    }

    public void setTotal(int total) {
        this.total = total;
    }

    public int getSuccess() {
        return success;
    }

    public void setSuccess(int success) {
        this.success = success;
    }

    public int getFail() {
        return fail;
    }

    public void setFail(int fail) {
        this.fail = fail;
    }
}
