package kd.swc.hsas.common.utils;

/**
 * The outcome of a step that yields a value: success with the value, or failure (its message is not kept).
 */
public final class BaseResult<T> {
    private final boolean success;
    private final T data;

    private BaseResult(boolean success, T data) {
        this.success = success;
        this.data = data;
    }

    public static <T> BaseResult<T> success(T data) {
        return new BaseResult<>(true, data);
    }

    public static <T> BaseResult<T> fail(String message) {
        return new BaseResult<>(false, null);
    }

    public boolean isSuccess() {
        return success;
    }

    public T getData() {
        return data;
    }
}
