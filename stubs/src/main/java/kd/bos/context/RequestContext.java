/*
 * Stand-in for the host platform's request context: the current user and account, read from the
 * system properties host.user and host.account, with defaults.
 */
package kd.bos.context;

import java.util.UUID;

public final class RequestContext {
    private static final RequestContext CURRENT = new RequestContext();
    private final String traceId = UUID.randomUUID().toString();

    public static RequestContext get() {
        return CURRENT;
    }

    /** Makes the given context the current one of this thread; there is one context per process here. */
    public static RequestContext copyAndSet(RequestContext context) {
        return CURRENT;
    }

    public long getCurrUserId() {
        return Long.getLong("host.user", 1L);
    }

    public String getAccountId() {
        return System.getProperty("host.account", "1");
    }

    public String getTraceId() {
        return traceId;
    }
}
