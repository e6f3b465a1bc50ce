package com.drarenor.app.service;

/**
 * Where the service chain info of a call is read, by header name (e.g. a request's getHeader).
 */
@FunctionalInterface
public interface DWServiceChainInfoProvider {

    /**
     * Looks up chain info by header name; the value's type depends on the source.
     */
    Object get(String key);
}
