/*
 * Stand-in for the HR base library's service answer: success, data and error message.
 */
package kd.hr.hbp.common.api;

public class HrApiResponse<T> {
    private final boolean success;
    private final T data;
    private final String errorMessage;

    private HrApiResponse(boolean success, T data, String errorMessage) {
        this.success = success;
        this.data = data;
        this.errorMessage = errorMessage;
    }

    public static <T> HrApiResponse<T> success(T data) {
        return new HrApiResponse<>(true, data, null);
    }

    public static <T> HrApiResponse<T> fail(String errorMessage) {
        return new HrApiResponse<>(false, null, errorMessage);
    }

    public boolean isSuccess() {
        return success;
    }

    public T getData() {
        return data;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
