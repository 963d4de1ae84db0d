/*
 * Stand-in for the payroll base library's thread pools: a task runs in-process, on the calling
 * thread, at once.
 */
package kd.swc.hsbp.business.threadpool;

import java.util.concurrent.Executor;

public final class SWCThreadPoolFactory {
    private static final Executor COMMON_ASYNC = Runnable::run;

    public static Executor getCommonAsyncThreadpool() {
        return COMMON_ASYNC;
    }
}
