/*
 * The outcome of a call that may fail: success with its data, or a failure.
 */
package kd.swc.hsas.common.utils;

public class BaseResult<T> {
    private final boolean success;
    private final T data;

    private BaseResult(boolean success, T data) {
        this.success = success;
        this.data = data;
    }

    public static <T> BaseResult<T> success(T data) {
        return new BaseResult<>(true, data);
    }

    public static <T> BaseResult<T> fail() {
        return new BaseResult<>(false, null);
    }

    public boolean isSuccess() {
        return success;
    }

    public T getData() {
        return data;
    }
}
