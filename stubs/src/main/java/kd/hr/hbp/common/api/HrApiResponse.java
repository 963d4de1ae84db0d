/*
 * Stand-in for the HR base library's service answer: success or its error message.
 */
package kd.hr.hbp.common.api;

public class HrApiResponse<T> {
    private final boolean success;
    private final String errorMessage;

    private HrApiResponse(boolean success, String errorMessage) {
        this.success = success;
        this.errorMessage = errorMessage;
    }

    public static <T> HrApiResponse<T> success() {
        return new HrApiResponse<>(true, null);
    }

    public static <T> HrApiResponse<T> fail(String errorMessage) {
        return new HrApiResponse<>(false, errorMessage);
    }

    public boolean isSuccess() {
        return success;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
