package kd.swc.hsas.common.utils;

/**
 * The outcome of a step that yields a value: success with the value, or failure with a message.
 */
public final class BaseResult<T> {
    private final boolean success;
    private final T data;
    private final String message;

    private BaseResult(boolean success, T data, String message) {
        this.success = success;
        this.data = data;
        this.message = message;
    }

    public static <T> BaseResult<T> success(T data) {
        return new BaseResult<>(true, data, null);
    }

    public static <T> BaseResult<T> fail(String message) {
        return new BaseResult<>(false, null, message);
    }

    public boolean isSuccess() {
        return success;
    }

    public T getData() {
        return data;
    }
}
