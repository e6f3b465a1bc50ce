// Stand-in for the maker's DW HTTP client library (com.drarenor.http): the per-thread load-balance
// flag, carried over to an HttpContext so a retry on another attempt still sees it.
package com.drarenor.http.context;

import org.apache.http.protocol.HttpContext;

public final class DWLoadBalanceUtils {

    public static final String CONTEXT_KEY_LOAD_BALANCE = "dw.http.loadbalance";

    private static final ThreadLocal<Boolean> LOAD_BALANCE = ThreadLocal.withInitial(() -> Boolean.FALSE);

    private DWLoadBalanceUtils() {
    }

    public static void setLoadBalanceFlag(boolean loadBalance) {
        LOAD_BALANCE.set(loadBalance);
    }

    public static boolean isLoadBalance() {
        return LOAD_BALANCE.get();
    }

    /** Copies this thread's flag into the context. */
    public static void storeSetting(HttpContext httpContext) {
        httpContext.setAttribute(CONTEXT_KEY_LOAD_BALANCE, LOAD_BALANCE.get());
    }

    /** Sets this thread's flag back to what the context holds (false when it holds nothing). */
    public static void restoreSetting(HttpContext httpContext) {
        LOAD_BALANCE.set(Boolean.TRUE.equals(httpContext.getAttribute(CONTEXT_KEY_LOAD_BALANCE)));
    }
}
