/*
 * Gathers the items of a batch call into two lists that callers fill through the getters, which
 * return the live lists.
 */
package kd.swc.hsas.common.utils;

import java.util.ArrayList;
import java.util.List;

/**
 * 批量处理结果：成功与失败的数据
 */
public class BatchResult<T> {
    private final List<T> successResult = new ArrayList<>();
    private final List<T> failResult = new ArrayList<>();

    public List<T> getSuccessResult() {
        return successResult;
    }

    public List<T> getFailResult() {
        return failResult;
    }
}
