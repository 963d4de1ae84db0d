package kd.swc.hsas.common.utils;

/**
 * The outcome of a step that yields a value: success or failure, with the value it read.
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

    public static <T> BaseResult<T> fail(T data) {
        return new BaseResult<>(false, data);
    }

    public boolean isSuccess() {
        return success;
    }

    public T getData() {
        return data;
    }
}
